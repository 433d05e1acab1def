/*
 * Five package-private outcome values covering two login needs, logged-in, public and error.
 */
package com.zalsano.betonvereniging.studiedag.tasks;

enum GoToModuleCheckResult
{
    NEED_EXTERNAL_LOGIN, NEED_LOCAL_LOGIN, LOGGED_IN, PUBLIC, ERROR
}
