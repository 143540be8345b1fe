// Stand-in for the platform's API: messages of a resource bundle, formatted with MessageFormat.
package com.valdador.pwfl.translation;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Translator {

	private final ResourceBundle bundle;

	Translator(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getMessage(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}

}
