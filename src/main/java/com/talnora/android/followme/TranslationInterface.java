package com.talnora.android.followme;

/**
 * A screen showing one object that can give a field of that object in the user's language.
 */
public interface TranslationInterface {

	/** The translation of fieldName, or defaultValue when there is none. */
	String getTranslation(String fieldName, String defaultValue);
}
