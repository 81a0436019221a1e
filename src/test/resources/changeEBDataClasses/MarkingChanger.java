/*
 * A changer for JavaChangeEBData: init reads the "mark" property once, and execute rejects
 * zero-length data with EBException("EMPTY_DATA"), builds a new EBData from the input, sets the
 * mark and upper-cases the data.
 */
import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.data.EBException;
import it.reply.sytel.exist.internal.data.JavaChangeEBData;

import java.util.HashMap;
import java.util.Properties;

/** Compiled at run time by JavaChangeEBData: upper-cases the data and marks the message. */
public class MarkingChanger implements JavaChangeEBData.EBDataChanger {
    private String mark;

    public void init(Properties initProperties) {
        mark = initProperties.getProperty("mark");
    }

    public EBData execute(EBData in, HashMap environment) throws EBException {
        if (in.getLength() == 0) {
            throw new EBException("EMPTY_DATA");
        }
        EBData out = new EBData(in);
        out.setExtendedField("mark", mark);
        // The bytes are decoded and encoded again with the platform default charset.
        out.setData(new String(in.getData()).toUpperCase().getBytes());
        return out;
    }
}
