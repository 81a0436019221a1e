/*
 * Wraps the outgoing JMS message so that field setters can write to it through getMessage.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.data.providers.OutputDataProvider;

import javax.jms.Message;

/**
 * Allows access to a jms output message
 */
public class JmsMessageOutputDataProvider extends OutputDataProvider
{
  private Message message;


  public Message getMessage()
  {
    return message;
  }


  public JmsMessageOutputDataProvider(Message message)
  {
    this.message = message;
  }

}
