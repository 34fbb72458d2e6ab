/*
 * Arranges a portfolio's contracts as a tree below a root with an invalid conid and answers
 * subtree queries over it. Nodes are found through m_hierarchyNodeMap, and setPrimaryMap regroups
 * the root's children: an underlying whose primary info names a primary conid moves under a
 * virtual primary node, kept in m_primaryNodeMap, that sits under the root. Subtree lookups by
 * conid try the primary node first and then the plain node, and positions are then read from the
 * portfolio for each conid found. Sorting of underlyings uses contract labels from
 * PscanEnvironment.
 */
package sollerex;

import com.ib.jolt.ref.contract.ContractID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import calvarel.ia.PriceVarianceRelation;

public class PortfolioHierarchy {
    /**
     * Conid of the root node; getNode answers it with m_root instead of a map lookup.
     */
    public static final ContractID ROOT_CONID = ContractID.INVALID_CONID;
    private VarPortfolioIf m_portfolio;

    protected final Set<ContractID> m_unsolvedContractSet = new HashSet<>();
    protected PortfolioHierarchyTreeNode m_root;
    /**
     * Non-root nodes by conid; the root is reached through ROOT_CONID instead.
     */
    protected final Map<ContractID, PortfolioHierarchyTreeNode> m_hierarchyNodeMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Virtual primary nodes by primary conid, filled by setUltimateUnderNode.
     */
    protected final HashMap<ContractID, PortfolioHierarchyTreeNode> m_primaryNodeMap = new HashMap<>();

    public VarPortfolioIf portfolio() {
        return m_portfolio;
    }

    protected void portfolio(VarPortfolioIf portfolio) {
        this.m_portfolio = portfolio;
    }

    public PortfolioHierarchy(VarPortfolioIf portfolio) {
        this.m_portfolio = portfolio;
        m_root = new PortfolioHierarchyTreeNode(portfolio.getScenarioId(), ROOT_CONID);
    }

    /**
     * Root-only hierarchy without a portfolio: the root is marked as having no price, and
     * portfolio() returns null until the protected setter is called.
     */
    protected PortfolioHierarchy(String scenarioId) {
        m_root = new PortfolioHierarchyTreeNode(scenarioId, ROOT_CONID);
        m_root.isNoPrice(true);
    }

    public Set<ContractID> getAllHierachyConids() {
        return new HashSet<>(m_hierarchyNodeMap.keySet());
    }

    public Set<ContractID> getPositionConids() {
        return portfolio().getPositionConids();
    }

    /**
     * Children of the root; after setPrimaryMap these include the virtual primary nodes.
     */
    public Set<PortfolioHierarchyTreeNode> getUltimateUnderNodes() {
        return (m_root.getChildren());
    }


    /**
     * Conids of the root's children; virtual (primary) nodes are replaced by their children.
     * 
     * @return 
     */
    public Set<ContractID> getGenericUnderlyingConids() {

        HashSet<ContractID> idset = new HashSet<>();
        for (PortfolioHierarchyTreeNode node : m_root.getChildren()) {
            if (node.isVirtual()) {
                for (PortfolioHierarchyTreeNode child : node.getChildren()) {
                    idset.add(child.getConid());
                }
            }   else    {
                idset.add(node.getConid());
            }
        }
        
        return idset;
    }

    /**
     * Unlike getGenericUnderlyingConids, this reports virtual primary nodes by their own conid.
     */
    public Set<ContractID> getUltimateUnderConids() {
        HashSet<ContractID> idset = new HashSet<>();
        Set<PortfolioHierarchyTreeNode> nodeset = m_root.getChildren();
        for (Iterator<PortfolioHierarchyTreeNode> i = nodeset.iterator(); i.hasNext();) {
            PortfolioHierarchyTreeNode node = i.next();
            idset.add(node.getConid());
        }
        return idset;
    }

    public PortfolioHierarchyTreeNode getNode(ContractID conid) {

        return (ROOT_CONID.equals(conid)) ? m_root : m_hierarchyNodeMap.get(conid);
    }

    public PortfolioHierarchyTreeNode getPrimNode(ContractID conid) {

        return m_primaryNodeMap.get(conid);
    }

    public PortfolioHierarchyTreeNode getRoot() {
        return m_root;
    }

    /**
     * True for a plain node or for a virtual primary node with this conid.
     */
    public boolean hasNode(ContractID conid) {
        return getNode(conid) != null || m_primaryNodeMap.get(conid) != null;
    }

    public boolean hasPrimaryNode(ContractID primaryConid) {
        return m_primaryNodeMap.get(primaryConid) != null;
    }

    /**
     * A conid of 0 or below selects every mapped conid; otherwise the subtree under the primary
     * node is used ahead of the plain node with the same conid, and an unknown conid gives an
     * empty set. The result includes the starting conid itself.
     */
    public Set<ContractID> getConidSubSet(ContractID conid) {
        HashSet<ContractID> conidSet = new HashSet<>();

        if (conid.getConid() <= 0) {
            conidSet.addAll(getAllHierachyConids());
        } else {
            PortfolioHierarchyTreeNode node = getPrimNode(conid);
            if (node != null) {
                findSubTreeConids(node, conidSet);
            } else {
                node = getNode(conid);
                if (node != null) {
                    findSubTreeConids(node, conidSet);
                }
            }
        }

        return conidSet;
    }

    /**
     * Conids for which the portfolio returns no position are dropped.
     */
    public Set<PositionIf> getSubtreePositions(ContractID conid) {
        Set<ContractID> subTreeSet = getConidSubSet(conid);

        Set<PositionIf> posSet = new HashSet<>();
        for (ContractID c : subTreeSet) {
            PositionIf p = portfolio().getPosition(c);
            if (p != null) {
                posSet.add(p);
            }
        }
        return posSet;
    }

    public Set<ContractID> getConidSubSet(PortfolioHierarchyTreeNode node) {
        HashSet<ContractID> conidSet = new HashSet<>();
        findSubTreeConids(node, conidSet);
        return conidSet;
    }

    public Set<PortfolioHierarchyTreeNode> getSubPortfolioNodes(PortfolioHierarchyTreeNode node) {
        HashSet<PortfolioHierarchyTreeNode> nodeSet = new HashSet<>();
        findSubTreeNodes(node, nodeSet);
        return nodeSet;
    }

    /**
     * set node map, find primary
     * 
     */
    public void setPrimaryMap() {
        // Iterates over a copy because setUltimateUnderNode removes children from the root during
        // the loop.
        HashSet<PortfolioHierarchyTreeNode> ultimateSet = new HashSet<>(getUltimateUnderNodes());

        PortfolioHierarchyTreeNode ultimate;
        for (Iterator<PortfolioHierarchyTreeNode> it = ultimateSet.iterator(); it.hasNext();) {
            ultimate = it.next();
            // Virtual nodes already in the copy were built before this call; only real underlyings
            // are regrouped.
            if (ultimate.isVirtual()) {
                continue;
            }
            setUltimateUnderNode(ultimate);
        }
    }

    /**
     * Handles three cases: the environment names a primary conid for this underlying, so it moves
     * under that primary's virtual node, created on first use; the underlying is itself a primary
     * that already has a virtual node, so it moves under that node; or it stays a child of the
     * root. Example: A and B both report primary P; A creates virtual P under the root and moves
     * there, then B finds P in the map and joins it.
     */
    protected void setUltimateUnderNode(PortfolioHierarchyTreeNode ultimate) {

        ContractID ultimateConid = ultimate.getConid();
        PriceVarianceRelation primaryInfo = PscanEnvironment.getInstance().getPrimaryInfo(
                ultimateConid,
                ultimate.getScenarioId());
        PortfolioHierarchyTreeNode primaryNode = m_primaryNodeMap.get(ultimateConid);
        if (primaryInfo != null) {
            // primary conid exist
            ContractID primaryConid = new ContractID(primaryInfo.primaryUndConid());
            primaryNode = m_primaryNodeMap.get(primaryConid);
            // The first underlying for this primary builds the virtual node and, if P's own plain
            // node exists, pulls that node under it as well.
            if (primaryNode == null) {
                primaryNode = new PortfolioHierarchyTreeNode(ultimate.getScenarioId(), primaryConid);
                primaryNode.virtual(true);
                m_root.addChild(primaryNode);
                primaryNode.setParent(m_root);
                PortfolioHierarchyTreeNode primaryUltimateNode = getNode(primaryConid);
                if (primaryUltimateNode != null) {// the primary conid already has its own node
                    primaryUltimateNode.setParent(primaryNode);
                    primaryNode.addChild(primaryUltimateNode);
                    m_root.removeChild(primaryUltimateNode);
                }
                //insert into primary node map                
                m_primaryNodeMap.put(primaryConid, primaryNode);
            }

            // set parent of current node to primary node
            ultimate.setParent(primaryNode);
            primaryNode.addChild(ultimate);

            // remove child ultimate from the root
            m_root.removeChild(ultimate);
        } else if (primaryNode != null) {
            // current node is primary conid
            // similar to above
            ultimate.setParent(primaryNode);
            primaryNode.addChild(ultimate);

            m_root.removeChild(ultimate);
        } else {
            ultimate.setParent(m_root);
            m_root.addChild(ultimate);
        }
    }

    /**
     * True only when the node's parent is the root, so an underlying moved under a virtual primary
     * no longer counts.
     */
    public boolean isUltimateUnderlying(ContractID conid) {
        PortfolioHierarchyTreeNode node = getNode(conid);
        return (node == null) ? false : node.getParent().isRoot();
    }

    /**
     * Walks the node and all its descendants; any non-zero position size makes the subtree
     * non-empty, and a subtree with no positions counts as empty.
     */
    public boolean isSubPortfolioEmpty(PortfolioHierarchyTreeNode node) {
        Set<PortfolioHierarchyTreeNode> subNodes = getSubPortfolioNodes(node);

        for (Iterator<PortfolioHierarchyTreeNode> it = subNodes.iterator(); it.hasNext();) {
            PortfolioHierarchyTreeNode subNode = it.next();
            ContractID conid = subNode.getConid();
            if (getPositionSize(conid) != 0.0) {
                return false;
            }
        }
        return true;
    }

    protected double getPositionSize(ContractID conid) {
        return m_portfolio.getPositionSize(conid);
    }

    /**
     * Falls back to 1 when the environment has no parameters for the conid.
     */
    protected double getMultiplier(ContractID conid) {
        ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(conid);
        return (con == null) ? 1 : con.getMultiplier();
    }

    /**
     * Depth-first, adding each node before its children; the set drops duplicates.
     */
    private void findSubTreeConids(PortfolioHierarchyTreeNode node, Set<ContractID> subTreeSet) {
        subTreeSet.add(node.getConid());

        Set<PortfolioHierarchyTreeNode> children = node.getChildren();
        for (Iterator<PortfolioHierarchyTreeNode> it = children.iterator(); it.hasNext();) {
            PortfolioHierarchyTreeNode childNode = it.next();
            findSubTreeConids(childNode, subTreeSet);
        }
    }

    private void findSubTreeNodes(PortfolioHierarchyTreeNode node, Set<PortfolioHierarchyTreeNode> subTreeSet) {
        subTreeSet.add(node);

        Set<PortfolioHierarchyTreeNode> children = node.getChildren();
        for (Iterator<PortfolioHierarchyTreeNode> it = children.iterator(); it.hasNext();) {
            PortfolioHierarchyTreeNode childNode = it.next();
            findSubTreeNodes(childNode, subTreeSet);
        }
    }

    /**
     * Orders the root's children by contract label, with ties broken by numeric conid; the TreeSet
     * keeps one entry for pairs that compare as equal.
     */
    public List<ContractID> getSortedUltimateUnderConids() {
        Set<ContractID> undConids = getUltimateUnderConids();
        TreeSet<SortableConid> sortedSet = new TreeSet<>();
        List<ContractID> sortedList = new ArrayList<>();

        for (Iterator<ContractID> it = undConids.iterator(); it.hasNext();) {
            SortableConid conid = new SortableConid(it.next());
            sortedSet.add(conid);
        }

        for (Iterator<SortableConid> it = sortedSet.iterator(); it.hasNext();) {
            sortedList.add(it.next().conid());
        }

        return sortedList;
    }

    private String getContractName(ContractID conid) {
        ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(conid);
        return (con == null) ? null : con.getLabel();
    }

    /**
     * Comparable wrapper used only to sort conids by label and then by numeric conid.
     */
    private class SortableConid implements Comparable<SortableConid> {

        private ContractID m_conid;

        @Override
        public int compareTo(SortableConid c) {
            int symComp = getContractName(m_conid).compareTo(getContractName(c.m_conid));
            // Example: with equal labels, conids 12 and 30 give 12 - 30 = -18, so 12 sorts first.
            return (symComp == 0) ? m_conid.getConid() - c.m_conid.getConid() : symComp;
        }

        public SortableConid(ContractID conid) {
            m_conid = conid;
        }

        @Override
        public boolean equals(Object o) {
            return m_conid == ((SortableConid) o).m_conid;
        }

        public ContractID conid() {
            return m_conid;
        }

        @Override
        public int hashCode() {
            return m_conid.hashCode();
        }
    }
}
