/*
 * Holds an error's domain, code and sub-code as read-only values.
 */
package app.prefs

class ErrorInfo (val errorDomain: String, val code: Int, val subCode: Int) {

}
