// Stands in for ActiveAndroid's @Column: names the SQLite column a Model field is kept in.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * name is required here. In ActiveAndroid it defaults to empty, which stands for the field's
	 * own name.
	 */
	String name();
}
