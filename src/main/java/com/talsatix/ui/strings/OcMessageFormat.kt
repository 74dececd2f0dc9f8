/*
 * Substitutes positional and indexed placeholders in catalog messages in a single left-to-right
 * scan, copying literal text and checking each placeholder as it is reached.
 */
package com.talsatix.ui.strings

/**
 * Sequential `%s`/`%d` message formatting for `.properties` catalogs. Supported
 * grammar: `%s`/`%d` (next positional arg), `%N$s`/`%N$d` (1-based indexed arg),
 * `%%`. Each argument is written with `toString()`; any other conversion, a
 * dangling `%` or a missing argument throws.
 */
object OcMessageFormat {
    fun format(raw: String, args: Array<out Any?>): String {
        // Text without any percent sign comes back unchanged, even if arguments are supplied.
        if (!raw.contains('%')) return raw
        val out = StringBuilder(raw.length + 8)
        var next = 0
        var i = 0
        while (i < raw.length) {
            val c = raw[i++]
            if (c != '%') {
                out.append(c)
                continue
            }
            require(i < raw.length) { "dangling % in \"$raw\"" }
            if (raw[i] == '%') {
                out.append('%')
                i++
                continue
            }
            var index = -1
            val start = i
            while (i < raw.length && raw[i].isDigit()) i++
            if (i < raw.length && raw[i] == '$' && i > start) {
                // Indexes are 1-based, so %2$s reads args[1]; indexed placeholders do not advance
                // the sequential counter.
                index = raw.substring(start, i).toInt() - 1
                require(index >= 0) { "argument index 0 in \"$raw\"" }
                i++
            } else {
                // Digits not followed by $ are rewound, so %5s fails at the conversion check
                // instead of being read as a width.
                i = start
            }
            require(i < raw.length && (raw[i] == 's' || raw[i] == 'd')) { "unsupported conversion in \"$raw\"" }
            i++
            val at = if (index >= 0) index else next.also { next++ }
            // Unused extra arguments are ignored; only a reference past the end throws.
            require(at < args.size) { "missing argument ${at + 1} for \"$raw\"" }
            out.append(args[at].toString())
        }
        return out.toString()
    }
}
