/*
 * Declares an empty class with no members or constructor parameters.
 */
package app.network.loyalty

class ServiceHolder
