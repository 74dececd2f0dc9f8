package com.talsatix.ui.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Texto Properties-backed com fallback para inglês. Chaves ausentes no pacote
 * do idioma alvo caem na tabela inglesa; ausentes em ambas lançam erro na
 * consulta.
 */
public open class PropertiesOcStrings(
    public val locale: String,
    private val own: Map<String, String>,
    private val en: Map<String, String>,
    private val formatter: (String, Array<out Any?>) -> String = OcMessageFormat::format,
) : OcStrings {

    @Composable
    override fun get(k: OcStr, vararg a: Any): String = text(k, *a)

    @Composable
    override fun plural(k: OcPlural, n: Int, vararg a: Any): String = pluralText(k, n, *a)

    /**
     * Keyed on this, so recompositions reuse one instance until the strings object changes.
     */
    @Composable
    override fun texts(): OcTexts = remember(this) { OcTexts { k, a -> text(k, *a) } }

    public fun text(k: OcStr, vararg a: Any): String {
        val raw = own[k.name] ?: en[k.name] ?: error("no string ${k.name}")
        return format(raw, a)
    }

    public fun pluralText(k: OcPlural, n: Int, vararg a: Any): String {
        // Usa a tabela própria só se ela tiver a forma ".other" da chave; senão, a inglesa.
        val (map, loc) = if (own.containsKey("${k.name}.other")) own to locale else en to "en"
        // Plural rules follow the chosen table's locale, so English fallback uses English
        // categories.
        val cat = OcPlurals.category(loc, n)
        // A missing category form falls back to .other in that same table.
        val raw = map["${k.name}.$cat"] ?: map["${k.name}.other"] ?: error("no plural ${k.name}")
        return format(raw, a)
    }

    /**
     * Without args the formatter is skipped and the raw text is returned.
     */
    private fun format(raw: String, a: Array<out Any?>): String =
        if (a.isEmpty()) raw else formatter(raw, a)
}
