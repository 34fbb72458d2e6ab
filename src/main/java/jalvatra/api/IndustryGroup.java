/*
 * Describes an industry filter by sector, group and subgroup, where a null field means any value
 * and an empty string is the default. ALL_INDUSTRIES has all three fields null. Equality compares
 * the three fields, with null matching only null, and the hash comes from toString, so equal
 * objects always hash alike.
 */
package jalvatra.api;

public class IndustryGroup
{
	public static final IndustryGroup ALL_INDUSTRIES = new IndustryGroup(true);

	private String sector_ = ""; //null means all
	private String group_ = ""; //null means all
	private String subgroup_ = ""; //null means all

	private IndustryGroup(boolean all)
	{
		if (all)
		{
			sector_ = null;
			group_ = null;
			subgroup_ = null;
		}
	}

	public IndustryGroup()
	{
	}

	/**
	 * Null arguments leave the corresponding field as an empty string.
	 * @param sector
	 * @param group
	 * @param subgroup
	 */
	public IndustryGroup(String sector, String group, String subgroup)
	{
		// Null arguments are skipped, so only the setters or ALL_INDUSTRIES can make a field null
		// (any). For example, ("Tech", null, "X") prints as "Tech |  | X", with no "*".
		if (sector != null)
		{
			sector_ = sector;//otherwise, leave it as "" and set group/subgroup later
		}
		if (group != null)
		{
			group_ = group;
		}
		if (subgroup != null)
		{
			subgroup_ = subgroup;
		}
	}

	public boolean isAnySector()
	{
		return sector_ == null;
	}

	public boolean isAnyGroup()
	{
		return group_ == null;
	}

	public boolean isAnySubgroup()
	{
		return subgroup_ == null;
	}

	public String getGroup()
	{
		return group_;
	}

	public String getSector()
	{
		return sector_;
	}

	public String getSubgroup()
	{
		return subgroup_;
	}

	public void setSector(String sector)
	{
		sector_ = sector;
	}

	public void setGroup(String group)
	{
		group_ = group;
	}

	public void setSubgroup(String subgroup)
	{
		subgroup_ = subgroup;
	}

	@Override
	public String toString()
	{
		// A null sector gives "All Industries" whatever the group and subgroup hold.
		return sector_ == null ? "All Industries" : sector_ + " | " + (group_ != null ? group_ : "*") + " | " + (subgroup_ != null ? subgroup_ : "*");
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (obj != null && obj instanceof IndustryGroup) {
			IndustryGroup o = (IndustryGroup) obj;
			return equals(sector_, o.sector_) 
					&& equals(group_, o.group_)
					&& equals(subgroup_, o.subgroup_);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	private static boolean equals(String s1, String s2) {
		return s1 == null && s2 == null || s1 != null && s1.equals(s2);
	}
}
