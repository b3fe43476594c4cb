/* Stand-in for the maker's in-house framework (com.eva.epc.common.dto): an id with its display name
 * (the name is what a list shows). */
package com.eva.epc.common.dto;

public class IdName
{
	private final String id;
	private final String name;

	public IdName(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
