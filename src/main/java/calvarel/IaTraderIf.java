/*
 * Declares the trading actions the host performs on real and virtual portfolios, with Pos pairing
 * a contract id and an int size for the varargs methods. HedgeOrderErrorCode is the code
 * RiskNavAdapterIf.reportHedgeOrderCreationError receives when a hedge order cannot be built.
 */
package calvarel;

import com.ib.jolt.ref.contract.ContractID;

import calvarel.ia.PortfolioIf;
import calvarel.ia.VirtualPortfolioIf;

public interface IaTraderIf {
   public static enum HedgeOrderErrorCode {
      EMPTY_REQUEST,
      INVALID_CONTRACT,
      INVALID_ACCOUNT,
      INVALID_SIZE,
      USER_ABORT,
      UNKNOWN_EC
   }

   /**
    * Fields are final and set only in the constructor; the ContractID reference is stored as
    * given.
    */
   public static class Pos {
      private final ContractID conId_;
      private final int size_;

      public Pos(ContractID conId, int size) {
         conId_ = conId;
         size_ = size;
      }

      public ContractID getConId() {
         return conId_;
      }

      public int getSize() {
         return size_;
      }
   }

   public void removeSelectedPosition(VirtualPortfolioIf portfolio, ContractID contract);

   public void addSelectedPosition(VirtualPortfolioIf portfolio, Pos pos);

   public void tradeSelectedPosition(PortfolioIf portfolio, ContractID contract, String account);

   public void tradeAllPositions(PortfolioIf portfolio);

   public boolean positionWithNonZeroSize(PortfolioIf portfolio, ContractID contract,
         String account);

   /**
    * The varargs target list may be empty.
    */
   public void tradeDifference(String symbol, final PortfolioIf portfolioFrom,
         final Pos... targetPortfolioPos);

   public void hedgeBasket(String account, final PortfolioIf portfolioFrom, final Pos... pos);
}
