/*
 * Declares an empty package-private class with no fields, methods or behaviour.
 */
package com.zalrelix.commonutil.data.collections;

class CollectionUtil$1 {
}
