package it.reply.sytel.exist.internal.data.validation.validators;

import it.reply.sytel.exist.data.EBData;
import it.reply.sytel.exist.internal.data.validation.Validator;
import it.reply.sytel.exist.internal.data.validation.ValidatorContext;
import it.reply.sytel.exist.log.EAILogger;

import org.apache.log4j.Logger;

/**
 *  A Dummy {@link it.reply.sytel.exist.internal.data.validation.Validator Validator} that always returns true.
*/

public class DummyValidator
    extends Validator
{
    private static Logger logger = EAILogger.getLogger (DummyValidator.class);
    
    /**
     * Validates the data included in the EBData object data, comparing it to 
     * the rules in the ValidatorContext object context.      
     * @param data A reference to the EBData object containing the data to be 
     *             validated.
     * @param context A reference to a ValidatorContext object defining the validation
     *           rules.
     * @return A boolean value representing the validation result 
     *         (always true).
     */
    @Override
    public boolean validate (EBData data, ValidatorContext context)
    {
        logger.debug ("BEGIN validate(EBData data, ValidatorContext context)");
        // The result depends on neither argument, so data or context may be null without failing.
        boolean validate = true;
        logger.debug ("Validation...");
        logger.debug ("END validate(EBData data, ValidatorContext context)");
        return validate;
    }
    
    @Override
    public Validator cloneValidator ()
    {
        return new DummyValidator (this);
    }
    
    public DummyValidator ()
    {
        super ();
        // Gives the validator its own empty context; validate never reads it, so the result does
        // not depend on the rules it holds.
        validatorContext = new ValidatorContext ();
    }
    
    private DummyValidator (DummyValidator model)
    {
        super ();
        // The copy constructor is private, so copies come only through cloneValidator; fields are
        // taken from the model, not from a new empty context.
        copyFields (model);
    }
}
