package com.zalsano.betonvereniging.studiedag.interfaces;

/**
 * Single-method callback for triggering an update in its implementer.
 */
public interface UpdateInterface {
 void update();
}
