/*
 * Declares an empty package-private abstract class that holds no members and no behavior.
 */
package com.velnemex.telestar.util.zapping.nc.autobahn;

abstract class Doxygen {
}
