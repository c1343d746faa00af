/*
 * Declares the pid, status callback and user store that AutoClickerManager delegates to and hashes
 * with.
 */
package autoclicker

import android.content.Context
import app.user.UserStore
import com.brinetia.common.user.BaseUser

interface AutoClickerConfig<T : BaseUser> {
    val pid: String
    fun notifyPid(context: Context, pid: String, status: Int)
    val userProvider: UserStore<T>
}
