/*
 * Prefixes a value with a hyphen and space, turning "milk" into "- milk".
 */
package site.fendara.webapp

internal object BulletNote : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence {
        return "- $value"
    }
}
