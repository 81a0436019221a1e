package it.reply.sytel.exist.data.providers;

import it.reply.sytel.exist.config.Configurable;

import java.util.Map;

/**
 * Configured through Configurable, then evaluated over a map of fields keyed by their ids.
 */
public interface ODPOperator extends Configurable
{
	/*
	 * La presenza dell'attributo fieldMap è obbligatoria.
	 * Ogni elemento della mappa ha come chiave l'id del field,
	 * nell'ambito di questa classe, e come valore un puntatore
	 * al corrispondente field di tipo ODPField.
	 */
	public void evaluate(Map fieldMap);
}
