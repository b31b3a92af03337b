// Stand-in for the larger product's remote kernel: the API through which clients replay their
// transactions on the workspace kernel, with the instruction set that decodes them.
package fleet.kernel.rebase

import fleet.kernel.Transactor
import fleet.kernel.plugins.PluginScope
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

/** The instructions a kernel accepts from remote peers. */
class InstructionSet {
  fun decoder(): InstructionDecoder = InstructionDecoder(this)
}

class InstructionDecoder(val instructionSet: InstructionSet)

interface RemoteKernel : RemoteApi<Unit> {
  companion object : RemoteApiDescriptor<RemoteKernel>(RemoteKernel::class)
}

class RemoteKernelImpl(val transactor: Transactor, val pluginScope: PluginScope, val decoder: InstructionDecoder) : RemoteKernel
