// Stand-in for com.santalu.maskedittext.MaskEditText, which no registry here serves: an EditText
// that lays typed characters into a mask given by the layout's app:met_mask, where '#' is a slot
// for one character and every other mask character is written as it is. rawText is what was typed
// into the slots, without the mask's characters.
package com.santalu.maskedittext

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

class MaskEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    var mask: String = attrs?.getAttributeValue("http://schemas.android.com/apk/res-auto", "met_mask") ?: ""

    val rawText: String
        get() = unmask(text.toString())

    init {
        addTextChangedListener(object : TextWatcher {
            private var editing = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (editing || mask.isEmpty()) return
                editing = true
                val masked = format(s.filter { it.isLetterOrDigit() }.toString())
                if (masked != s.toString()) s.replace(0, s.length, masked)
                editing = false
            }
        })
    }

    private fun format(raw: String): String {
        val out = StringBuilder()
        var next = 0
        for (c in mask) {
            if (next == raw.length) break
            if (c == '#') out.append(raw[next++]) else out.append(c)
        }
        return out.toString()
    }

    private fun unmask(masked: String): String =
        if (mask.isEmpty()) masked else masked.filterIndexed { i, _ -> i < mask.length && mask[i] == '#' }
}
