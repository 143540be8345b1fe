// Stand-in for the platform's API: the translator of a plug-in, from its "messages" bundle.
package com.valdador.pwfl.translation;

import java.util.Locale;
import java.util.ResourceBundle;

public class Translators {

	public static Translator get(Class<?> type) {
		return new Translator(ResourceBundle.getBundle("messages", Locale.getDefault(), type.getClassLoader()));
	}

}
