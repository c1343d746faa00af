/*
 * Empty singleton that FancyErrorDialog stores as its style field.
 */
package app.base

object DialogStyleDefaults
