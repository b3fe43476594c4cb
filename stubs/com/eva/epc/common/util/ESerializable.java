/* Stand-in for the maker's in-house framework (com.eva.epc): marker for serializable beans. */
package com.eva.epc.common.util;

public interface ESerializable extends java.io.Serializable
{
}
