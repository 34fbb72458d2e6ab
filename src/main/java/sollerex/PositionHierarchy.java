/*
 * Keeps positions in an inner map keyed by contract id, alongside a tree that links each
 * position's contract up through its chain of underlyings, taken from the environment's contract
 * parameters. Adding a position builds any missing branch nodes up to the top of the chain and
 * hands that top node to setUltimateUnderNode. Removing a position walks upward and prunes each
 * node that has no children and no nonzero position. Update and modify route to add or remove
 * depending on the size and on whether a position is already stored.
 */
package sollerex;

import com.ib.jolt.ref.contract.ContractID;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PositionHierarchy extends PortfolioHierarchy {

  public PositionHierarchy(String scenarioId) {
    super(scenarioId);
    portfolio(new VarPortfolio(scenarioId));
  }

  public void addPosition(PositionIf p) {
    // A zero size, at any scale since compareTo is used, is ignored completely: it is not stored
    // and gets no node.
    if(BigDecimal.ZERO.compareTo(p.getSize())!=0) {
      ContractID conid = p.getConid();
      PortfolioHierarchyTreeNode node = getNode(conid);
      // A branch is built only when the contract has no node yet. An existing node means its chain
      // was linked earlier, so only the stored position is replaced.
      if(node == null) { // create branch
        String scenarioId = p.getScenarioId();
        PscanEnvironment env = PscanEnvironment.getInstance();
        node = createNode(conid,scenarioId,env.isPriceInvalidCategory( conid, scenarioId ));
        ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(conid);
        ContractID undConid = (con == null) ? null : con.getUnderlyingConid();
        // Climbs until no underlying is found or a contract names itself as its underlying. It
        // keeps climbing through parents that already exist, and re-adding a child there has no
        // effect. For example, option→future→index links the option under the future and the
        // future under the index, and stops at the index.
        while(undConid != null && !undConid.equals(node.getConid())) {
          PortfolioHierarchyTreeNode parentNode = getNode(undConid);
          if (parentNode == null){ 
            parentNode = createNode(undConid, scenarioId,env.isPriceInvalidCategory( undConid, scenarioId ));
          }
          parentNode.addChild(node);
          node.setParent(parentNode);
          node = parentNode;
          con = PscanEnvironment.getInstance().getContractParam(undConid);
          undConid = (con == null) ? null : con.getUnderlyingConid();
        }
        // After the loop, node is the topmost contract of the chain.
        setUltimateUnderNode(node);
      } 
      ((VarPortfolio)portfolio()).setPosition(conid, p);
    }
  }

  /* returns indicates whether position was in portfolio prior to removal*/
  public boolean removePosition(ContractID conid) {
    // When nothing is stored for the id, the tree is left untouched and false is returned.
    PositionIf p = getPosition(conid);
    if (p!=null)
      return removePosition(p);
    return false;
  }
  
  public boolean removePosition(PositionIf p) {
    ContractID conid = p.getConid();
    // The map entry is removed before the walk, so the leaf's own lookup below finds null and the
    // leaf gets pruned.
    boolean contained = ((VarPortfolio)portfolio()).removePosition(conid);
    PortfolioHierarchyTreeNode node =  getNode(conid);
    while(node != null && !node.isRoot()) {
      conid = node.getConid();
      PositionIf pos = getPosition(conid);
      // A node is kept while it still has children or a nonzero stored position. Pruning a leaf
      // can empty its parent's child set, so the walk can remove that parent on the next step too.
      if(node.getChildren().size() == 0 && (pos == null || BigDecimal.ZERO.equals(pos.getSize())) ) {
        (node.getParent()).removeChild(node);
        m_hierarchyNodeMap.remove(conid);
        // Virtual nodes are also registered in the primary node map and are dropped from it here.
        if (node.isVirtual()) m_primaryNodeMap.remove(conid);
      }
      // The parent link of a pruned node is not cleared, so the walk can still continue upward
      // from it.
      node = node.getParent();
    }
    return contained;
  }
  
  public boolean isEmpty() {
    return ((VarPortfolio)portfolio()).isEmpty();
  }
  
  public void updatePosition(PositionIf p) {
    if(BigDecimal.ZERO.compareTo(p.getSize())==0)
      removePosition(p);
    else
      addPosition(p);
  }

  public void modifyPosition(PositionIf p) {
    // With no stored position, a zero-size update for an unknown contract becomes a call to
    // addPosition, which ignores it.
    if (getPosition(p.getConid())==null) {
      addPosition(p);
      return;
    }
    updatePosition(p);
  }
  
  public PositionIf getPosition(ContractID conid) {
    return ((VarPortfolio)portfolio()).getPosition(conid);
  }
  
  public Set<PositionIf> getPositions() {
    return portfolio().getPositions();
  }
  
  /**
   * Climbs while the parent is neither a root nor virtual, giving the highest ordinary node below
   * the root. For option→future→index under the root this returns the index, or the future if the
   * index is virtual. It returns null for an unknown id.
   */
  public ContractID getGenericUltimateUnderlying(ContractID conid) {
    PortfolioHierarchyTreeNode node = getNode(conid);
    if (node!=null){
      while(!node.getParent().isRoot() && !node.getParent().isVirtual()){
        node=node.getParent();
      }
    }
    return (node!=null)?node.getConid():null;
  }

  @Override
  protected double getPositionSize(ContractID conid) {
    return ((VarPortfolio)portfolio()).getPositionSize(conid);
  }
  
  private class VarPortfolio implements VarPortfolioIf {

    private final Map<ContractID,PositionIf> m_posByConid;
    private final String scenarioId_;

    public VarPortfolio(String scenarioId) {
      // The synchronized wrapper lets single map operations be called from several threads.
      this.m_posByConid = Collections.synchronizedMap( new HashMap<ContractID,PositionIf>() );
      scenarioId_=scenarioId;
    }

    public boolean hasPosition( ContractID conid ) {
      return getPositionSize(conid)!=0d;
    }

    public double getPositionSize( ContractID conid ) {
      PositionIf pos = m_posByConid.get(conid);
      // A missing contract reports size 0, so hasPosition is false both for an absent contract and
      // for a zero-size one.
      return pos==null ? 0 : pos.getSize().doubleValue();
    }

    public void setPosition( ContractID conid, PositionIf pos ) {
      m_posByConid.put(conid, pos);
    }

    public boolean removePosition(ContractID conid) {
      return (m_posByConid.remove(conid) != null);
    }
    
    public PositionIf getPosition( ContractID conid ) {
      return m_posByConid.get(conid);
    }
    
    public String getScenarioId() {
      return this.scenarioId_;
    }
    
    public boolean isEmpty() {
      return m_posByConid.isEmpty();
    }

    public Set<ContractID> getPositionConids() {
      // This is a read-only view backed by the map, so it reflects later additions and removals.
      return Collections.unmodifiableSet( m_posByConid.keySet() );
    }
    
    public Set<PositionIf> getPositions() {
      Set<PositionIf> set = new HashSet<PositionIf>();
      // Copying the values into an array takes the snapshot under the synchronized map's lock.
      // Iterating the values view directly would need manual locking.
      PositionIf[] pa = m_posByConid.values().toArray( new PositionIf[0] );
      for (int i = 0; i < pa.length; i++)
        set.add( pa[i] );
      return set;
    }
  }

  /**
   * Registers the new node in the node map but leaves it unlinked; the caller sets its parent and
   * children.
   */
  private PortfolioHierarchyTreeNode createNode(ContractID conid,String scenarioId, boolean no_price) {
    PortfolioHierarchyTreeNode node = new PortfolioHierarchyTreeNode(scenarioId,conid);
    node.isNoPrice(no_price);
    m_hierarchyNodeMap.put(conid, node);
    return node;
  }
 
  /**
   * Prints to standard error each node followed by its direct children, then recurses depth-first
   * into each child.
   */
  protected static void showTree(PortfolioHierarchyTreeNode node) { 
    if (node == null) {
      System.err.println("null!");
      return;
    }
    System.err.println(nodeToString(node) + "--->");
    Set<PortfolioHierarchyTreeNode> children = node.getChildren();
    for (Iterator<PortfolioHierarchyTreeNode> i = children.iterator(); i.hasNext(); ) {
      System.err.println(nodeToString(i.next()));
    }
    System.err.println("------------------------");
    for (Iterator<PortfolioHierarchyTreeNode> i = children.iterator(); i.hasNext(); ) {
      PortfolioHierarchyTreeNode child = i.next();
      showTree(child);
    }
  }

  protected static String nodeToString(PortfolioHierarchyTreeNode node) {
    if (node == null) {
      return "null";
    }
    ContractID conid = node.getConid();
    // Only a negative id prints as "root". An id of zero, which isRoot also treats as root, goes
    // to the environment's debug string.
    if (conid.getConid()<0) {
      return "root";
    }
    return PscanEnvironment.getInstance().getDebugStringForContract(conid,node.getScenarioId());
  }
  
}
