/*
 * Wraps the incoming JMS message so that field getters can read it through getMessage.
 */
package it.reply.sytel.exist.j2ee.data.providers.j2ee;

import it.reply.sytel.exist.data.providers.InputDataProvider;

import javax.jms.Message;

/**
 * Allows access to a jms request message
 */
public class JmsMessageInputDataProvider extends InputDataProvider
{
  private Message message;


  public Message getMessage()
  {
    return message;
  }


  public JmsMessageInputDataProvider(Message message)
  {
    this.message = message;
  }

}
