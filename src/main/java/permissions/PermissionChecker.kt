package permissions

import org.koin.core.context.GlobalContext

/** The user's rights in the app's modules. */
class PermissionChecker {

    fun check(permissionId: Long, moduleId: Long, parentPermissionId: Long): Boolean = TODO("#8")

    companion object {
        fun instance(): PermissionChecker = GlobalContext.get().get()
    }
}
