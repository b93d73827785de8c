package de.meldalio.simpleactivation.sdk.ui.util

class HangulChosungMatcher {
    companion object {

        /**
         * The first character in the Hangul syllable range
         */
        private var hangulStart = '\uAC00'

        /**
         * The last character from the Hangul range
         */
        private var hangulEnd = '\uD7A3'

        /**
         * Number of syllables that share one initial consonant
         */
        private var syllablesPerInitial: Char = '\u024C'

        /**
         * Initial consonants of Hangul
         */
        private val initialConsonants: CharArray =
                charArrayOf(
                        '\u3131', '\u3132', '\u3134', '\u3137', '\u3138', '\u3139',
                        '\u3141', '\u3142', '\u3143', '\u3145', '\u3146', '\u3147',
                        '\u3148', '\u3149', '\u314A', '\u314B', '\u314C', '\u314D',
                        '\u314E')

        /**
         * Returns true if the specified characters are the characters from
         * the [hangulStart,hangulEnd] range, false otherwise
         */
        private fun isHangulSyllable(start: Char): Boolean =
                start in hangulStart..hangulEnd

        /**
         * Returns true if a specific character is the Hangul initial consonant
         */
        private fun isInitialConsonant(char: Char): Boolean =
                char in initialConsonants

        /**
         * Transforms a Hangul syllable into its initial consonant,
         * other characters are returned unchanged
         */
        private fun toInitialConsonant(char: Char): Char {
            if (!isHangulSyllable(char)) {
                return char
            }

            // Each initial consonant covers a block of syllablesPerInitial (588) consecutive
            // syllables, so the offset divided by it is the consonant index. For example,
            // hangulStart + 588 gives index 1, and hangulEnd gives 18, the last entry.
            val index = (char - hangulStart) / syllablesPerInitial.toInt()
            var consonant = initialConsonants[index]

            return consonant
        }

        /**
         * A keyword consonant matches any syllable starting with it, and other chars must be
         * equal. The keyword must appear as one contiguous run, starting where its first char
         * first matches.
         */
        fun matchesInitials(string: String?, searchKeyword: String?): Boolean {
            if (string == null || searchKeyword == null) {
                return false
            }
            // Each keyword char consumes one string char, so a longer keyword can never match.
            if (searchKeyword.length > string.length) {
                return false
            }

            // An empty keyword has nothing left to consume, so it matches any string.
            if (searchKeyword.isEmpty()) {
                return true
            }

            var stringPos = 0
            var keywordPos = 0

            do {
                if (isHangulSyllable(string.get(stringPos))
                        && isInitialConsonant(searchKeyword.get(keywordPos))) {
                    // Compare the keyword's consonant with the syllable's initial consonant
                    if (searchKeyword.get(keywordPos) != toInitialConsonant(string.get(stringPos))) {
                        // Until the first keyword char has matched, a mismatch just moves on to
                        // the next string position. After that, any mismatch ends the search
                        // without retrying further on.
                        if (keywordPos > 0) {
                            break
                        }

                    } else {
                        keywordPos++
                        stringPos++
                        continue
                    }
                } else {
                    // Plain comparison. Same char match required.
                    if (searchKeyword.get(keywordPos) != string.get(stringPos)) {
                        if (keywordPos > 0) {
                            break
                        }
                    } else {
                        keywordPos++
                        stringPos++
                        continue
                    }
                }
                stringPos++
            } while (stringPos < string.length && keywordPos < searchKeyword.length)

            // True only when every keyword char was consumed before the string ran out.
            if (keywordPos == (searchKeyword.length)) {
                return true
            } else {
                return false
            }
        }
    }
}
