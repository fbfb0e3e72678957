/*
 * Declares an empty class with no members, supertypes or annotations.
 */
package com.midedex.smvCounter

class SmvAppGlideModule
