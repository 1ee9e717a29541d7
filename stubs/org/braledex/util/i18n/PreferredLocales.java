// Stands in for the maker's preferred locales of a request; here a value that is only passed along.
package org.braledex.util.i18n;

public final class PreferredLocales {
}
