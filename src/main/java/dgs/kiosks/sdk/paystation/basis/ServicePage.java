package dgs.kiosks.sdk.paystation.basis;

/**
 * Service screen base, adding nothing beyond PreBasePage's shared page behaviour.
 */
public class ServicePage extends PreBasePage {

}
