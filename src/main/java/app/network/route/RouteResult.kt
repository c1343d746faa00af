package app.network.route

/**
 * This class is used to determine if a network call is a success or an error
 * Prevents boilerplate checks by wrapping response data when the response is valid
 */
sealed class RouteResult<out T> {
    data class Success<out T>(val data: T): RouteResult<T>()
    data class Failure(val code: Int? = null, val domain: String? = "", val message: String? = null): RouteResult<Nothing>() {
        override fun toString(): String = "Error(code=$code, domain=$domain, message=$message)"
    }
}
