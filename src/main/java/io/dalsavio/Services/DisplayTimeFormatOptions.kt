/*
 * Two clock display formats, carrying the string values 12hr and 24hr.
 */
package io.dalsavio.Services

enum class DisplayTimeFormatOptions(val value: String) {
    Format12HR("12hr"),
    Format24HR("24hr");
}
