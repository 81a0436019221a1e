package it.reply.sytel.exist.axis2.container;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;

/**
 * Each call builds a new receiver, which also means a new pool and a new instance number every
 * time.
 */
public class TestWrapperInOut extends AbstractInOutMessageReceiver {

    @Override
    public void invokeBusinessLogic(MessageContext msgContext, MessageContext newMsgContext) throws AxisFault {
        try {
            EBAxis2MessageReceiverInOut inOut = new EBAxis2MessageReceiverInOut();
            inOut.invokeBusinessLogic(msgContext, newMsgContext);
        } catch (Exception e) {
            // Exceptions are printed and rethrown as an AxisFault, so the Axis2 caller sees a fault
            // from here.
            e.printStackTrace();
            throw AxisFault.makeFault(e);
        }
    }

}
