/*
 * Empty interface that extends BaseService and adds no methods.
 */
package unnamed;

public interface InAppBillingService extends BaseService
{

}
