/*
 * Stand-in for the support library's android.support.annotation.NonNull: marks a value that is
 * never null. It is documentation only.
 */
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
