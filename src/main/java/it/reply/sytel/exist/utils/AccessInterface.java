package it.reply.sytel.exist.utils;

/**
 * Read access to the fields of an object by name (e.g. "EBData.system", "VContext.service").
 */
public interface AccessInterface
{
  Object getFieldAsObject(String fieldName);

  String getFieldAsString(String fieldName);
}
