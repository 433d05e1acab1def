/*
 * Callback for timeline menu actions: flag, plus edit or delete by page.
 */
package com.zalsano.betonvereniging.studiedag.interfaces;

public interface TimeLineMenuInterface {
 void flag();
 void edit(int page);
 void delete(int page);
}
