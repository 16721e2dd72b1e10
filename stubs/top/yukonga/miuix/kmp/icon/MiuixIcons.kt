/* Stand-in for Miuix's icon holder (top.yukonga.miuix.kmp.icon), which no registry serves. */
package top.yukonga.miuix.kmp.icon

object MiuixIcons
