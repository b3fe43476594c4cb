/* Stand-in for the maker's in-house framework (com.eva.framework.dto): marker for processor-id constants. */
package com.eva.framework.dto;

public interface SysProcessorConst
{
}
