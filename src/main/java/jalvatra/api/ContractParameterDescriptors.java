/*
 * Defines typed attribute descriptors, each pairing a name with the Class of its value, for
 * contract parameters such as STRIKE, MATURITY, SETTLEMENT_CURRENCY and COUPON_TYPE, plus the
 * enums and constants used as their values. CouponType maps its display strings back to constants
 * when parsing. The DEFAULT_*_EAD arrays group descriptors into per-product attribute sets. Each
 * set holds a shared core (underlying, settlement currency, price-invalid flag, price formatter,
 * the three economic value rule fields and price factor) plus the fields for its kind of product.
 */
package jalvatra.api;

import com.ib.jolt.ref.interest.Currency;
import com.ib.jolt.ref.time.Expiry;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Contains extended attribute descriptors for getting at Contract-specific parameters, along with enumerations of
 * legal values for these parameters, if applicable.
 */
public class ContractParameterDescriptors {
	/**
	 * Value type of the SETTLEMENT_METHOD descriptor declared below.
	 */
	public static enum SettlementMethod { Delivery, Cash, Choice, Binary, Trunc, Undefined };
	/**
	 * new Character always creates a fresh object, distinct from the one autoboxing of 'C' yields,
	 * so test a value against CALL or PUT with equals, never ==; both share the Character value
	 * type of RIGHT.
	 */
	public static final Character CALL = new Character('C');
	public static final Character PUT = new Character('P');
	/**
	 * Plain String constants of the same type as the EX_STYLE values; comparison must use equals
	 * and is case-sensitive.
	 */
	public static final String EUROPEAN = "EUROPEAN";
	public static final String AMERICAN = "AMERICAN";
	/**
	 * Each descriptor is built from a name string equal to its field name and the Class of its
	 * value, which must agree with the type argument; keep these names distinct, since EADSeqSet
	 * keys its map on getName().
	 */
	public static final ExtendedAttributeDescriptor<String> IBUNDERLYING = new ExtendedAttributeDescriptor<String>("IBUNDERLYING", String.class );
	public static final ExtendedAttributeDescriptor<IndustryGroup> INDUSTRY_GROUP = new ExtendedAttributeDescriptor<IndustryGroup>("INDUSTRY_GROUP", IndustryGroup.class);
	/**
	 * The value class is Double[].class, so the stored value is an array of boxed Double objects,
	 * not a double[].
	 */
	public static final ExtendedAttributeDescriptor<Double[]> CONFIDENCE = new ExtendedAttributeDescriptor<Double[]>("CONFIDENCE", Double[].class);
	public static final ExtendedAttributeDescriptor<Double> CORRELATION = new ExtendedAttributeDescriptor<Double>("CORRELATION", Double.class);
	public static final ExtendedAttributeDescriptor<Currency> SETTLEMENT_CURRENCY = new ExtendedAttributeDescriptor<Currency>("SETTLEMENT_CURRENCY", Currency.class);
	public static final ExtendedAttributeDescriptor<Currency> FOREIGN_CURRENCY = new ExtendedAttributeDescriptor<Currency>("FOREIGN_CURRENCY", Currency.class);
	public static final ExtendedAttributeDescriptor<String> LISTING_EXCHANGE = new ExtendedAttributeDescriptor<String>("LISTING_EXCHANGE", String.class);
	public static final ExtendedAttributeDescriptor<String> PRODUCT_TYPE = new ExtendedAttributeDescriptor<String>("PRODUCT_TYPE", String.class);
	public static final ExtendedAttributeDescriptor<Expiry> LAST_TRADING_DATE = new ExtendedAttributeDescriptor<Expiry>("LAST_TRADING_DATE", Expiry.class);
	public static final ExtendedAttributeDescriptor<BigDecimal> STRIKE = new ExtendedAttributeDescriptor<BigDecimal>("STRIKE", BigDecimal.class);
	public static final ExtendedAttributeDescriptor<Character> RIGHT = new ExtendedAttributeDescriptor<Character>("RIGHT", Character.class);
	public static final ExtendedAttributeDescriptor<String> EX_STYLE = new ExtendedAttributeDescriptor<String>("EX_STYLE", String.class);
	public static final ExtendedAttributeDescriptor<BigDecimal> MULTIPLIER = new ExtendedAttributeDescriptor<BigDecimal>("MULTIPLIER", BigDecimal.class);
	public static final ExtendedAttributeDescriptor<BigDecimal> PRICEFACTOR = new ExtendedAttributeDescriptor<BigDecimal>("PRICEFACTOR", BigDecimal.class); 
	public static final ExtendedAttributeDescriptor<SettlementMethod> SETTLEMENT_METHOD = new ExtendedAttributeDescriptor<SettlementMethod>("SETTLEMENT_METHOD", SettlementMethod.class);
	public static final ExtendedAttributeDescriptor<Boolean> IB_PHYS_DELIV = new ExtendedAttributeDescriptor<Boolean>("IB_PHYS_DELIV", Boolean.class);
	public static final ExtendedAttributeDescriptor<Boolean> PRICE_INVALID_CATEGORY = new ExtendedAttributeDescriptor<Boolean>("PRICE_INVALID_CATEGORY", Boolean.class);
	public static final ExtendedAttributeDescriptor<Boolean> HAS_ECONOMIC_VALUE_RULE = new ExtendedAttributeDescriptor<Boolean>("HAS_ECONOMIC_VALUE_RULE", Boolean.class);
	public static final ExtendedAttributeDescriptor<String> ECONOMIC_VALUE_RULE_NAME = new ExtendedAttributeDescriptor<String>("ECONOMIC_VALUE_RULE_NAME", String.class);
	public static final ExtendedAttributeDescriptor<String> ECONOMIC_VALUE_RULE_ARGS = new ExtendedAttributeDescriptor<String>("ECONOMIC_VALUE_RULE_ARGS", String.class);
	public static final ExtendedAttributeDescriptor<ValueFormatterITF> PRICE_FORMATTER = new ExtendedAttributeDescriptor<ValueFormatterITF>("PRICE_FORMATTER", ValueFormatterITF.class);
	public static final ExtendedAttributeDescriptor<IssuerITF> ISSUER = new ExtendedAttributeDescriptor<IssuerITF>("ISSUER", IssuerITF.class);
	public static final ExtendedAttributeDescriptor<Expiry> MATURITY = new ExtendedAttributeDescriptor<Expiry>("MATURITY", Expiry.class);
	public static final ExtendedAttributeDescriptor<String> COUPON_RATE = new ExtendedAttributeDescriptor<String>("COUPON_RATE", String.class);
	public static final ExtendedAttributeDescriptor<String> CUSIP = new ExtendedAttributeDescriptor<String>("CUSIP", String.class);
	/**
	 * Each constant carries a display string that serves both as its toString and as the lookup
	 * key in getCouponType; the display string often differs from the constant name, e.g.
	 * FIXED_OID shows as "FIXED, OID" and UNSUPPORTED as "N/A".
	 */
	public static enum CouponType {
		ADJ_CONV_TO_FIXE("DADJ CONV. TO FIXED"),				// ADJUSTABLE CONVERTIBLE TO FIXED COUPON RATE (Adjustable after first Fixed Payment)
		ADJ_CONV_TO_FIXED_OID("ADJ CONV. TO FIXED, OID"),	// ADJUSTABLE CONVERTIBLE-ORIGINAL DISCOUNT (combined description)
		ADJUSTABLE("ADJUSTABLE"),							// ADJUSTABLE or INFLATION-LINKED RATE (Adjustable every X months)
		ADJUSTABLE_OID("ADJUSTABLE, OID"),					// ADJUSTABLE -ORIGINAL DISCOUNT
		AUCTION("AUCTION"),									// AUCTION RATE
		CPI_LINKED("CPI LINKED"),							// CONSUMER PRICE INDEX
		CPI_LINKED_OID("CPI LINKED, OID"),					// CONSUMER PRICE INDEX-ORIGINAL DISCOUNT
		DEFAULTED("DEFAULTED"),								// DEFAULTED
		EXCHANGED("EXCHANGED"),								// EXCHANGED FOR OTHER SECURITIES
		FIXED("FIXED"),										// FIXED RATE
		FIXED_OID("FIXED, OID"),							// FIXED RATE, ORIGINAL DISCOUNT
		FLAT_TRADING("FLAT TRADING"),						// FLAT TRADING
		FLOATING("FLOATING"),								// FLOATING or VARIABLE RATE (changes monthly with prime, LIBOR, Euro CD, CP rate, or similar interest rate)
		FLOATING_OID("FLOATING_OID"),						// FLOATING ORIGINAL DISCOUNT
		FUNGED("FUNGED"),									// FUNGED
		INTER_APPRECIATION("INTER. APPRECIATION"),			// IST APPRECIATION WARRANT
		INTER_APPRECIATION_OID("INTER. APPRECIATION, OID"),	// IST APPRECIATION WARRANT ORIGINAL DISCOUNT
		NONE("NONE"),										// PRINCIPAL ONLY, NON-INTEREST BEARING
		OID("OID"),											// ORIGINAL ISSUE DISCOUNT
		ORIG_ISSUE_DISC("ORIG ISSUE DISC"),					// AUSTRALIA SPECIFIC, ORIGINAL DISCOUNT
		PAY_IN_KIND("PAY-IN-KIND"),							// AMERICAN CORPORATE TERM FOR PAYING INTEREST IN ADDITIONAL SECURITIES RATHER THAN CASH
		PRELIM("PRELIM"),									// PRELIMINARY
		SPARE("SPARE - N/A"),								// NOT APPLICABLE
		STEP("STEP"),										// STEP COUPON
		STEP_CPN("STEP CPN"),								// STEP CPN
		TAX_CREDIT("TAX CREDIT"),							// TAX CREDIT
		TAX_CREDIT_OID("TAX CREDIT, OID"),					// TAX CREDIT ORIGINAL DISCOUNT
		UNKNOWN("UNKNOWN"),									// UNKNOWN
		VARIABLE("VARIABLE"),								// VARIABLE RATE ...(This is used for one UK gilt)
		WARRANT("WARRANT"),									// WARRANT
		WHEN_ISSUED("WHEN ISSUED"),							// WHEN ISSUED
		WHEN_ISSUED_OID("WHEN ISSUED, OID"),				// WHEN ISSUED ORIGINAL DISCOUNT
		ZERO("ZERO"),										// ZERO COUPON (including ZERO % when ZERO COUPONS are non-existent)
		ZERO_COUPON("ZERO COUPON"),							// ZERO COUPON
		ZERO_COUPON_OID("ZERO COUPON, OID"),				// ZERO COUPON ORIGINAL DISCOUNT
		UNSUPPORTED("N/A");									// Any coupon type not included

		/**
		 * Filled in the static block rather than in the constructor, because enum constants are
		 * created before the other static fields of the enum are initialized, so the constructor
		 * cannot reach this map yet.
		 */
		private static HashMap<String,CouponType> s_couponTypeByName = new HashMap<String,CouponType>();

		static {
			// Keys are display strings, added in declaration order; if two constants shared a
			// display string, only the later one would remain reachable through getCouponType.
			for( CouponType v : values() ) {
				s_couponTypeByName.put( v.toString(), v );
			}
		}

		private final String couponType_;

		CouponType(final String couponType) {
			couponType_ = couponType;
		}

		/**
		 * Returns the display string, not the constant name, so name() and toString() differ;
		 * editing a display string also changes which input getCouponType accepts.
		 */
		public String toString() {
			return couponType_;
		}

		/**
		 * Exact, case-sensitive lookup by display string, with UNSUPPORTED as the fallback for
		 * unknown or null input: "FIXED, OID" gives FIXED_OID, while "FIXED_OID" or "fixed" gives
		 * UNSUPPORTED. It never returns null, so callers cannot tell an unknown string from the
		 * literal "N/A".
		 */
		public static CouponType getCouponType( final String name ) {
			CouponType couponType = s_couponTypeByName.get( name );
			return couponType == null ? CouponType.UNSUPPORTED : couponType;
		}
	}

	/**
	 * Values of this attribute are CouponType constants, which getCouponType can produce from
	 * display strings.
	 */
	public static final ExtendedAttributeDescriptor<CouponType> COUPON_TYPE = new ExtendedAttributeDescriptor<CouponType>("COUPON_TYPE", CouponType.class);
	/**
	 * Value type of OPTIONALITY; None is an ordinary constant and is distinct from an absent
	 * (null) value.
	 */
	public static enum Optionality { Callable, Puttable, Sinkable, None };
	public static final ExtendedAttributeDescriptor<Optionality> OPTIONALITY = new ExtendedAttributeDescriptor<Optionality>("OPTIONALITY", Optionality.class);
	public static final ExtendedAttributeDescriptor<String> MOODYS_CREDIT_RATING = new ExtendedAttributeDescriptor<String>("MOODYS_CREDIT_RATING", String.class);
	public static final ExtendedAttributeDescriptor<Double> FACE_VALUE = new ExtendedAttributeDescriptor<Double>("FACE_VALUE", Double.class);
	public static final ExtendedAttributeDescriptor<String> STATE = new ExtendedAttributeDescriptor<String>("STATE", String.class);
	public static final ExtendedAttributeDescriptor<String> COUNTRY_OF_ISSUE = new ExtendedAttributeDescriptor<String>("COUNTRY_OF_ISSUE", String.class);
	public static final ExtendedAttributeDescriptor<String> ISSUER_COUNTRY = new ExtendedAttributeDescriptor<String>("ISSUER_COUNTRY", String.class);
	public static final ExtendedAttributeDescriptor<String> PARENT_COUNTRY = new ExtendedAttributeDescriptor<String>("PARENT_COUNTRY", String.class);
	public static final ExtendedAttributeDescriptor<String> ULTIMATE_PARENT_COUNTRY = new ExtendedAttributeDescriptor<String>("ULTIMATE_PARENT_COUNTRY", String.class);

	/**
	 * Among the arrays below, these three appear only in DEFAULT_IOPT_EAD.
	 */
	public static final ExtendedAttributeDescriptor<BigDecimal> KNOCKOUT_PRICE = new ExtendedAttributeDescriptor<BigDecimal>("KNOCKOUT_PRICE", BigDecimal.class);
	public static final ExtendedAttributeDescriptor<Boolean> REBATE_PRESENT = new ExtendedAttributeDescriptor<Boolean>("REBATE_PRESENT", Boolean.class);
	public static final ExtendedAttributeDescriptor<String> MARKETING_NAME = new ExtendedAttributeDescriptor<String>("MARKETING_NAME", String.class);

	/**
	 * The arrays are declared after every descriptor they name, because naming a static field that
	 * is declared further down would be an illegal forward reference. No array repeats an entry,
	 * and EADSeqSet's constructor would throw on a repeat if an array were passed to it. This is
	 * the core list of 13 entries, with PRODUCT_TYPE but no contract terms such as
	 * LAST_TRADING_DATE or MULTIPLIER.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_INDEX_EAD = {
		IBUNDERLYING,
		LISTING_EXCHANGE,
		SETTLEMENT_CURRENCY,
		INDUSTRY_GROUP,
		PRICE_INVALID_CATEGORY,
		CONFIDENCE,
		CORRELATION,
		PRODUCT_TYPE,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,
	};

	/**
	 * Same as DEFAULT_INDEX_EAD with MULTIPLIER inserted after LISTING_EXCHANGE, giving 14
	 * entries.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_OPAQUE_EAD = {
		IBUNDERLYING,
		LISTING_EXCHANGE,
		MULTIPLIER,
		SETTLEMENT_CURRENCY,
		INDUSTRY_GROUP,
		PRICE_INVALID_CATEGORY,
		CONFIDENCE,
		CORRELATION,
		PRODUCT_TYPE,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,

	};

	/**
	 * DEFAULT_INDEX_EAD without PRODUCT_TYPE, giving 12 entries.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_STK_EAD = {
		IBUNDERLYING,
		LISTING_EXCHANGE,
		SETTLEMENT_CURRENCY,
		INDUSTRY_GROUP,
		PRICE_INVALID_CATEGORY,
		CONFIDENCE,
		CORRELATION,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,
	};

	/**
	 * DEFAULT_STK_EAD plus FOREIGN_CURRENCY right after SETTLEMENT_CURRENCY, giving 13 entries.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_CASH_EAD = {
		IBUNDERLYING,
		LISTING_EXCHANGE,
		SETTLEMENT_CURRENCY,
		FOREIGN_CURRENCY,
		INDUSTRY_GROUP,
		PRICE_INVALID_CATEGORY,
		CONFIDENCE,
		CORRELATION,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,
	};

	/**
	 * Compared with DEFAULT_STK_EAD, this drops LISTING_EXCHANGE, INDUSTRY_GROUP, CONFIDENCE and
	 * CORRELATION and adds LAST_TRADING_DATE, MULTIPLIER, SETTLEMENT_METHOD and IB_PHYS_DELIV,
	 * giving 12 entries.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_FUT_EAD = {
		IBUNDERLYING,
		LAST_TRADING_DATE,
		MULTIPLIER,
		SETTLEMENT_CURRENCY,
		SETTLEMENT_METHOD,
		IB_PHYS_DELIV,
		PRICE_INVALID_CATEGORY,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,
	};

	/**
	 * DEFAULT_FUT_EAD with STRIKE, RIGHT and EX_STYLE inserted after LAST_TRADING_DATE, giving 15
	 * entries.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_OPT_EAD = {
		IBUNDERLYING,
		LAST_TRADING_DATE,
		STRIKE,
		RIGHT,
		EX_STYLE,
		MULTIPLIER,
		SETTLEMENT_CURRENCY,
		SETTLEMENT_METHOD,
		IB_PHYS_DELIV,
		PRICE_INVALID_CATEGORY,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,
	};

	/**
	 * DEFAULT_OPT_EAD followed by ISSUER, KNOCKOUT_PRICE, REBATE_PRESENT and MARKETING_NAME,
	 * giving 19 entries.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_IOPT_EAD = {
		IBUNDERLYING,
		LAST_TRADING_DATE,
		STRIKE,
		RIGHT,
		EX_STYLE,
		MULTIPLIER,
		SETTLEMENT_CURRENCY,
		SETTLEMENT_METHOD,
		IB_PHYS_DELIV,
		PRICE_INVALID_CATEGORY,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,
		ISSUER,
		KNOCKOUT_PRICE,
		REBATE_PRESENT,
		MARKETING_NAME

	};

	/**
	 * The largest set, at 26 entries: the DEFAULT_STK_EAD fields plus MULTIPLIER, CUSIP, MATURITY,
	 * COUPON_RATE, COUPON_TYPE, OPTIONALITY, MOODYS_CREDIT_RATING, FACE_VALUE and ISSUER, and five
	 * country or state fields; it uses MATURITY rather than LAST_TRADING_DATE.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_BOND_EAD = {
		IBUNDERLYING,
		LISTING_EXCHANGE,
		SETTLEMENT_CURRENCY,
		INDUSTRY_GROUP,
		PRICE_INVALID_CATEGORY,
		CONFIDENCE,
		CORRELATION,
		CUSIP,
		MATURITY,
		COUPON_RATE,
		COUPON_TYPE,
		OPTIONALITY,
		MOODYS_CREDIT_RATING,
		FACE_VALUE,
		ISSUER,
		MULTIPLIER,
		PRICE_FORMATTER,
		HAS_ECONOMIC_VALUE_RULE,
		ECONOMIC_VALUE_RULE_NAME,
		ECONOMIC_VALUE_RULE_ARGS,
		PRICEFACTOR,
		STATE,
		COUNTRY_OF_ISSUE,
		ISSUER_COUNTRY,
		PARENT_COUNTRY,
		ULTIMATE_PARENT_COUNTRY
	};

}
