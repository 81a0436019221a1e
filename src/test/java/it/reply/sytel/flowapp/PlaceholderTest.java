/*
 * Checks %{...} placeholder expansion: java: keys read system properties, a doubled percent sign
 * escapes a placeholder, and FlowDataPlaceholderResolver adds FlowData keys on top of these.
 */
package it.reply.sytel.flowapp;

import static org.junit.Assert.assertEquals;

import it.reply.sytel.flowapp.flow.data.FlowData;
import it.reply.sytel.flowapp.flow.data.FlowDataPlaceholderResolver;
import it.reply.sytel.flowapp.util.txt.PlaceholderResolver;

import org.junit.Test;

public class PlaceholderTest {

    @Test
    public void resolverExpandsClassKeysAndKeepsEscapes() {
        System.setProperty("flowapp.test.user", "anna");
        // The escaped placeholder loses one percent sign and stays unexpanded, while %{unknown} is
        // replaced by nothing.
        assertEquals("anna/%{java:flowapp.test.user}/", PlaceholderResolver.expand("%{java:flowapp.test.user}/%%{java:flowapp.test.user}/%{unknown}"));
    }

    @Test
    public void flowDataResolverReadsMetadataThenFallsBack() {
        FlowData fd = new FlowData("billing", "invoice");
        FlowDataPlaceholderResolver resolver = new FlowDataPlaceholderResolver();
        resolver.setFlowData(fd);
        System.setProperty("flowapp.test.user", "anna");
        // Flow and service come from the constructor, tid from the FlowData itself, and the java:
        // key is handled as in the base resolver.
        assertEquals("billing.invoice." + fd.getTID() + ".anna", resolver.expand("%{FlowData.flow}.%{FlowData.service}.%{FlowData.tid}.%{java:flowapp.test.user}"));
        // After reset no FlowData is set, and a FlowData key is left as written rather than
        // emptied.
        resolver.reset();
        assertEquals("%{FlowData.flow}", resolver.expand("%{FlowData.flow}"));
    }
}
