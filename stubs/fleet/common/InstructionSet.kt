// Stand-in for the larger product's common instruction set: the instructions every peer of a
// workspace understands.
package fleet.common

import fleet.kernel.rebase.InstructionSet

val commonInstructionSet: InstructionSet = InstructionSet()
