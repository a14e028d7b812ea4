/*
 * Single-method callback that turns a value into a string.
 */
package it.jrc.nerone.geomatcher;

public interface Function<T> {
   public String exec(T par);
}
