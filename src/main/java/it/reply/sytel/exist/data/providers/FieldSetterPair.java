/*
 * Holds a field id together with the FieldSetter that writes it, exposed through first and second.
 */
package it.reply.sytel.exist.data.providers;

public class FieldSetterPair
{
	private String id;
	private FieldSetter setter;
	
	public FieldSetterPair(String id, FieldSetter setter)
	{
		this.id = id;
		this.setter = setter;
	}
	
	public String first()
	{
		return id;
	}
	
	public FieldSetter second()
	{
		return setter;
	}

}
