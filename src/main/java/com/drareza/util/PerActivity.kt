/*
 * Declares PerActivity, an empty class with no members.
 */
package com.drareza.util

class PerActivity
