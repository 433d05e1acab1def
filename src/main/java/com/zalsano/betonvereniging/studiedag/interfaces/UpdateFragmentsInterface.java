/*
 * Callback telling its implementer to refresh its fragments.
 */
package com.zalsano.betonvereniging.studiedag.interfaces;

public interface UpdateFragmentsInterface {
 void updateFragments();
}
