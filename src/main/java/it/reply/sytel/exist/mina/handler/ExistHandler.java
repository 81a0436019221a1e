package it.reply.sytel.exist.mina.handler;

import it.reply.sytel.exist.config.Configurable;

/***
 * exist interface to handle the exist life cycle
 * the minaHandler is used to call exist core in MINA
 **/

public interface ExistHandler extends Configurable
{

}
