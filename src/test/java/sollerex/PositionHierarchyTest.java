/*
 * Builds a position hierarchy from the portfolio fixture before each test and checks its shape and
 * how it responds to edits. The cases cover grouping under a virtual primary node, parent links
 * from a derivative to its underlying, and pruning and restoring nodes when positions close or
 * reopen. A last case builds a chain whose underlying names itself. Expected sets are built from
 * the portfolio's own row objects, and sized makes a row with a different position size.
 */
package sollerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static sollerex.PortfolioFixture.id;

import com.ib.jolt.ref.interest.Currency;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import standin.ContractRow;
import standin.Portfolio;

/** The hierarchy of the host's positions. */
public class PositionHierarchyTest {
   /**
    * Both are rebuilt in setUp for each test, because the tests edit the hierarchy.
    */
   private Portfolio pf_;
   private PositionHierarchy h_;

   @Before
   public void setUp() throws Exception {
      pf_ = PortfolioFixture.start();
      h_ = PortfolioFixture.hierarchy(pf_);
   }

   /** The contract's row of the contracts file, with another position size. */
   private ContractRow sized(int conid, int size) throws Exception {
      for (String line : Files.readAllLines(PortfolioFixture.CONTRACTS)) {
         // The ",end" marker keeps trailing empty fields that split would drop. For example, the
         // option line "2,AAA 100 C,OPT,1,USD,,100,100,C,5,0.3,2,,,," splits into 12 fields alone
         // but 17 with the marker. Copying 16 fields then drops the marker again.
         String[] f = (line + ",end").split(",");
         if (f[0].equals(String.valueOf(conid))) {
            // Field 11 holds the position size.
            f[11] = String.valueOf(size);
            return new ContractRow(pf_, String.join(",", Arrays.copyOf(f, 16)));
         }
      }
      throw new IllegalArgumentException("no contract " + conid);
   }

   private Set<ContractRow> rows(int... conids) {
      Set<ContractRow> set = new HashSet<ContractRow>();
      for (int conid : conids) {
         // Rows come from pf_, so the sets compare against the hierarchy's positions by the
         // portfolio's own row objects.
         set.add(pf_.getRow(id(conid)));
      }
      return set;
   }

   @Test
   public void buildsAndEditsTheHierarchy() throws Exception {
      // AAA (1) and CCC (6, no position: a node for its future) grouped under the virtual primary 1
      PortfolioHierarchyTreeNode group = h_.getPrimNode(id(1));
      // The group is a virtual node directly under the root, and its children are the nodes of AAA
      // (1) and CCC (6).
      assertTrue(group.isVirtual());
      assertSame(h_.getRoot(), group.getParent());
      assertEquals(new HashSet<>(Arrays.asList(h_.getNode(id(1)), h_.getNode(id(6)))), group.getChildren());
      assertSame(h_.getNode(id(1)), h_.getNode(id(2)).getParent());
      assertSame(h_.getNode(id(6)), h_.getNode(id(7)).getParent());
      // Ultimate underlyings are listed by conid: 1, 4, 5. The future 7 resolves to 6, while 6
      // itself belongs to group 1.
      assertEquals(Arrays.asList(id(1), id(4), id(5)), h_.getSortedUltimateUnderConids());
      assertEquals(id(1), h_.getGenericUltimateUnderlying(id(3)));
      assertEquals(id(6), h_.getGenericUltimateUnderlying(id(7)));
      // The subtree of 1 reaches the future 7 through CCC, while the subtree of 6 holds only 7.
      assertEquals(rows(1, 2, 3, 7), h_.getSubtreePositions(id(1)));
      assertEquals(rows(7), h_.getSubtreePositions(id(6)));

      // closing the future prunes CCC; reopening it puts CCC back in the group
      h_.modifyPosition(sized(7, 0));
      // A size of 0 removes node 7 and then its parent 6, which no longer has positions below it.
      assertNull(h_.getNode(id(7)));
      assertNull(h_.getNode(id(6)));
      assertEquals(rows(1, 2, 3), h_.getSubtreePositions(id(1)));
      h_.modifyPosition(sized(7, 5));
      // The group object is unchanged, so closing the future did not remove it.
      assertSame(group, h_.getNode(id(6)).getParent());
      assertEquals(5, h_.getPosition(id(7)).getSize().intValue());

      // Removal reports true and also drops 4 from the sorted underlyings.
      assertTrue(h_.removePosition(id(4)));
      assertNull(h_.getNode(id(4)));
      assertEquals(Arrays.asList(id(1), id(5)), h_.getSortedUltimateUnderConids());
   }

   @Test
   public void closingThePrimarysOwnPositionsKeepsItsGroup() throws Exception {
      PortfolioHierarchyTreeNode group = h_.getPrimNode(id(1));
      // The options 2 and 3 go first, then the primary's own stock 1.
      for (int conid : new int[] { 2, 3, 1 }) {
         h_.removePosition(id(conid));
      }
      assertNull(h_.getNode(id(1)));
      // The group outlives its own node and still reaches 7 through CCC.
      assertSame(group, h_.getPrimNode(id(1)));
      assertEquals(rows(7), h_.getSubtreePositions(id(1)));
      h_.addPosition(pf_.getRow(id(1)));
      assertSame(group, h_.getNode(id(1)).getParent());
      // Re-adding 1 reuses the group: the root has exactly one child with conid 1.
      assertEquals(1, h_.getRoot().getChildren().stream().filter(n -> n.getConid().equals(id(1))).count());
   }

   /**
    * The timeout fails the test if following the underlying chain never stops.
    */
   @Test(timeout = 10000)
   public void anUnderlyingNamingItselfEndsTheChain() throws Exception {
      Path contracts = Files.createTempFile("contracts", ".csv");
      // A two-row file that keeps the fixture's header: the stock AAA, which names itself as
      // underlying, and a call on it.
      Files.write(contracts, Arrays.asList(Files.readAllLines(PortfolioFixture.CONTRACTS).get(0),
            "1,AAA,STK,1,USD,,1,,,100,,100,,,1,0.1", "2,AAA 100 C,OPT,1,USD,,100,100,C,5,0.3,2,,,,"));
      Portfolio pf = new Portfolio("test", contracts, new Currency("USD"), 0.1);
      // This portfolio replaces the fixture's as the contract source before the hierarchy is
      // built.
      PscanEnvironment.getInstance().setContractSource(pf);
      PositionHierarchy h = new PositionHierarchy("test");
      // Adding only the option also creates a node for its underlying, which hangs directly under
      // the root.
      h.addPosition(pf.getRow(id(2)));
      assertSame(h.getNode(id(1)), h.getNode(id(2)).getParent());
      assertSame(h.getRoot(), h.getNode(id(1)).getParent());
   }
}
