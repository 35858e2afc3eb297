package permissions

import com.quarivo.mobilepro.data.common.UserEntity
import org.koin.core.context.GlobalContext

/** The signed-in user's rights in the app's modules (UserEntity.Permissions: module id to permission ids). */
class PermissionChecker {

    /** True when the user holds the permission and its parent permission in the module. */
    fun check(permissionId: Long, moduleId: Long, parentPermissionId: Long): Boolean {
        val granted = GlobalContext.get().get<UserEntity>().Permissions?.get(moduleId.toString()).orEmpty().map { it.toLong() }
        return permissionId in granted && parentPermissionId in granted
    }

    companion object {
        fun instance(): PermissionChecker = GlobalContext.get().get()
    }
}
