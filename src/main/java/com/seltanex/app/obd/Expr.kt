/*
 * Computes a numeric formula over raw response bytes with a small recursive-descent parser. Each
 * call to eval builds a fresh Parser that shares one cursor across three levels. parseExpression
 * handles + and −, parseTerm handles * and /, and parseFactor handles signs, parentheses, numbers
 * and letters. This nesting is what makes * and / bind tighter than + and −. Any exception thrown
 * while parsing is turned into a null result.
 */
package com.seltanex.app.obd

/**
 * Evaluator matematika aman (bukan eval() arbitrer). Mendukung + - * / kurung, angka,
 * dan variabel A..Z yang langsung diisi dengan byte mentah A=bytes[0], B=bytes[1], dst.
 * Variabel di luar jumlah byte bernilai 0.
 */
object Expr {

    /**
     * Hitung ekspresi [expr] dengan byte-byte [bytes]. Null bila rumus tak bisa dihitung
     * atau hasilnya NaN/tak hingga.
     */
    fun eval(expr: String, bytes: IntArray): Double? {
        return try {
            val p = Parser(expr, bytes)
            val v = p.parseExpression()
            // Without this check, trailing text such as the extra ")" in "A+1)" would be silently
            // dropped and a partial value returned.
            p.expectEnd()
            // Dividing a Double by zero gives infinity or NaN rather than throwing, so "A/B" with
            // B = 0 is rejected here.
            if (v.isNaN() || v.isInfinite()) null else v
        } catch (e: Exception) {
            null
        }
    }

    private class Parser(private val src: String, private val b: IntArray) {
        private var i = 0

        /**
         * Operators at the same level are applied left to right, so "10-2-3" gives 5.
         */
        fun parseExpression(): Double {
            var v = parseTerm()
            while (true) {
                skipWs()
                when (peek()) {
                    '+' -> { i++; v += parseTerm() }
                    '-' -> { i++; v -= parseTerm() }
                    else -> return v
                }
            }
        }

        private fun parseTerm(): Double {
            var v = parseFactor()
            while (true) {
                skipWs()
                when (peek()) {
                    '*' -> { i++; v *= parseFactor() }
                    '/' -> { i++; v /= parseFactor() }
                    else -> return v
                }
            }
        }

        private fun parseFactor(): Double {
            skipWs()
            val c = peek() ?: throw IllegalArgumentException("ekspresi tidak lengkap")
            return when {
                // A sign recurses into the next factor, so stacked signs are allowed: "--A" equals
                // A.
                c == '-' -> { i++; -parseFactor() }
                c == '+' -> { i++; parseFactor() }
                c == '(' -> {
                    i++
                    val v = parseExpression()
                    skipWs()
                    if (peek() != ')') throw IllegalArgumentException("kurung tidak tertutup")
                    i++
                    v
                }
                c in '0'..'9' || c == '.' -> parseNumber()
                c in 'A'..'Z' -> {
                    i++
                    val idx = c - 'A'
                    // A letter past the end of the byte array reads as 0. Lowercase letters reach
                    // the else branch and throw.
                    if (idx in b.indices) b[idx].toDouble() else 0.0
                }
                else -> throw IllegalArgumentException("karakter tak dikenal")
            }
        }

        private fun parseNumber(): Double {
            val start = i
            while (i < src.length && (src[i].isDigit() || src[i] == '.')) i++
            return src.substring(start, i).toDouble()
        }

        private fun peek(): Char? = if (i < src.length) src[i] else null
        private fun skipWs() { while (i < src.length && src[i].isWhitespace()) i++ }

        fun expectEnd() {
            skipWs()
            if (i < src.length) throw IllegalArgumentException("sisa ekspresi")
        }
    }
}
