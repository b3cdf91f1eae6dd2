/*
 * Four language values, named JAVA, JS, RUBY and PYTHON as they stand.
 */
package com.obbevia.api.data.evidence;

public enum LanguageType {
  JAVA, JS, RUBY, PYTHON
}
