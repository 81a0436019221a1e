/*
 * Wraps a ConfigurationFunction as a Jaxen XPath Function by forwarding the argument list and
 * dropping the evaluation context.
 */
package it.reply.sytel.exist.config;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

class ConfigurationFunctionAdapter implements Function {

    private ConfigurationFunction function;

    ConfigurationFunctionAdapter(ConfigurationFunction function) {
        this.function = function;
    }

    public Object call(Context context, List args) throws FunctionCallException {
        return function.call(args);
    }

}
