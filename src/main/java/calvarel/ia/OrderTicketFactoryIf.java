/*
 * Declares an empty interface with no methods; implementing it requires nothing.
 */
package calvarel.ia;

public interface OrderTicketFactoryIf {
}
