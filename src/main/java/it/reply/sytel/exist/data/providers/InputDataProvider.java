package it.reply.sytel.exist.data.providers;

import java.util.HashMap;
import java.util.Iterator;

public abstract class InputDataProvider
{
	// L'attributo fieldMap in input è opzionale (puo' valere null).
	// Se è valorizzato, ogni elemento della mappa ha come chiave l'id
	// del field, nell'ambito di questa classe, e come valore un puntatore
	// al corrispondente field di tipo ODPField.
	public final void provideYourFields(HashMap fieldGetterPtrMap, HashMap fieldMap)
	{
		// With a null fieldMap no getter runs, so evaluation happens only when there is a map to
		// fill.
		if(fieldMap != null)
		{
			Iterator iter = fieldGetterPtrMap.keySet().iterator();
			while(iter.hasNext())
			{
				String fieldId = (String) iter.next();
				FieldGetter fieldGetterPtr = (FieldGetter) fieldGetterPtrMap.get(fieldId);
				// A getter that returns null still adds the key, mapped to null, so the map gets
				// one entry per getter id.
				ODPField field = fieldGetterPtr.evaluateField(this);
				fieldMap.put(fieldId, field);
			}
		}
	}
}
