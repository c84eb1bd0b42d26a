package eu.cqse.check.framework.scanner;

/**
 * The types of tokens produced by the scanners. Keyword types are named after the (upper case)
 * keyword text, so scanners map a keyword to its type by name; operators and delimiters carry their
 * usual text.
 */
public enum ETokenType {
	/** Literal: integer literal */
	INTEGER_LITERAL(ETokenClass.LITERAL),

	/** Literal: floating point literal */
	FLOATING_POINT_LITERAL(ETokenClass.LITERAL),

	/** Literal: string literal */
	STRING_LITERAL(ETokenClass.LITERAL),

	/** Literal: character literal */
	CHARACTER_LITERAL(ETokenClass.LITERAL),

	/** Literal: boolean literal */
	BOOLEAN_LITERAL(ETokenClass.LITERAL),

	/** Literal: null literal */
	NULL_LITERAL(ETokenClass.LITERAL),

	/** Literal: class literal */
	CLASS_LITERAL(ETokenClass.LITERAL),

	/** Literal: string template literal */
	STRING_TEMPLATE_LITERAL(ETokenClass.LITERAL),

	/** Keyword abstract */
	ABSTRACT(ETokenClass.KEYWORD),

	/** Keyword as */
	AS(ETokenClass.KEYWORD),

	/** Keyword assert */
	ASSERT(ETokenClass.KEYWORD),

	/** Keyword async */
	ASYNC(ETokenClass.KEYWORD),

	/** Keyword await */
	AWAIT(ETokenClass.KEYWORD),

	/** Keyword auto */
	AUTO(ETokenClass.KEYWORD),

	/** Keyword base */
	BASE(ETokenClass.KEYWORD),

	/** Keyword bool */
	BOOL(ETokenClass.KEYWORD),

	/** Keyword boolean */
	BOOLEAN(ETokenClass.KEYWORD),

	/** Keyword break */
	BREAK(ETokenClass.KEYWORD),

	/** Keyword byte */
	BYTE(ETokenClass.KEYWORD),

	/** Keyword case */
	CASE(ETokenClass.KEYWORD),

	/** Keyword catch */
	CATCH(ETokenClass.KEYWORD),

	/** Keyword char */
	CHAR(ETokenClass.KEYWORD),

	/** Keyword checked */
	CHECKED(ETokenClass.KEYWORD),

	/** Keyword class */
	CLASS(ETokenClass.KEYWORD),

	/** Keyword const */
	CONST(ETokenClass.KEYWORD),

	/** Keyword constexpr */
	CONSTEXPR(ETokenClass.KEYWORD),

	/** Keyword constructor */
	CONSTRUCTOR(ETokenClass.KEYWORD),

	/** Keyword continue */
	CONTINUE(ETokenClass.KEYWORD),

	/** Keyword debugger */
	DEBUGGER(ETokenClass.KEYWORD),

	/** Keyword decimal */
	DECIMAL(ETokenClass.KEYWORD),

	/** Keyword declare */
	DECLARE(ETokenClass.KEYWORD),

	/** Keyword default */
	DEFAULT(ETokenClass.KEYWORD),

	/** Keyword delegate */
	DELEGATE(ETokenClass.KEYWORD),

	/** Keyword delete */
	DELETE(ETokenClass.KEYWORD),

	/** Keyword do */
	DO(ETokenClass.KEYWORD),

	/** Keyword double */
	DOUBLE(ETokenClass.KEYWORD),

	/** Keyword dynamic */
	DYNAMIC(ETokenClass.KEYWORD),

	/** Keyword else */
	ELSE(ETokenClass.KEYWORD),

	/** Keyword enum */
	ENUM(ETokenClass.KEYWORD),

	/** Keyword event */
	EVENT(ETokenClass.KEYWORD),

	/** Keyword explicit */
	EXPLICIT(ETokenClass.KEYWORD),

	/** Keyword export */
	EXPORT(ETokenClass.KEYWORD),

	/** Keyword extends */
	EXTENDS(ETokenClass.KEYWORD),

	/** Keyword extern */
	EXTERN(ETokenClass.KEYWORD),

	/** Keyword final */
	FINAL(ETokenClass.KEYWORD),

	/** Keyword finally */
	FINALLY(ETokenClass.KEYWORD),

	/** Keyword fixed */
	FIXED(ETokenClass.KEYWORD),

	/** Keyword float */
	FLOAT(ETokenClass.KEYWORD),

	/** Keyword for */
	FOR(ETokenClass.KEYWORD),

	/** Keyword foreach */
	FOREACH(ETokenClass.KEYWORD),

	/** Keyword friend */
	FRIEND(ETokenClass.KEYWORD),

	/** Keyword function */
	FUNCTION(ETokenClass.KEYWORD),

	/** Keyword get */
	GET(ETokenClass.KEYWORD),

	/** Keyword goto */
	GOTO(ETokenClass.KEYWORD),

	/** Keyword if */
	IF(ETokenClass.KEYWORD),

	/** Keyword implements */
	IMPLEMENTS(ETokenClass.KEYWORD),

	/** Keyword implicit */
	IMPLICIT(ETokenClass.KEYWORD),

	/** Keyword import */
	IMPORT(ETokenClass.KEYWORD),

	/** Keyword in */
	IN(ETokenClass.KEYWORD),

	/** Keyword inline */
	INLINE(ETokenClass.KEYWORD),

	/** Keyword instanceof */
	INSTANCEOF(ETokenClass.KEYWORD),

	/** Keyword int */
	INT(ETokenClass.KEYWORD),

	/** Keyword interface */
	INTERFACE(ETokenClass.KEYWORD),

	/** Keyword internal */
	INTERNAL(ETokenClass.KEYWORD),

	/** Keyword is */
	IS(ETokenClass.KEYWORD),

	/** Keyword let */
	LET(ETokenClass.KEYWORD),

	/** Keyword lock */
	LOCK(ETokenClass.KEYWORD),

	/** Keyword long */
	LONG(ETokenClass.KEYWORD),

	/** Keyword module */
	MODULE(ETokenClass.KEYWORD),

	/** Keyword mutable */
	MUTABLE(ETokenClass.KEYWORD),

	/** Keyword namespace */
	NAMESPACE(ETokenClass.KEYWORD),

	/** Keyword native */
	NATIVE(ETokenClass.KEYWORD),

	/** Keyword new */
	NEW(ETokenClass.KEYWORD),

	/** Keyword object */
	OBJECT(ETokenClass.KEYWORD),

	/** Keyword of */
	OF(ETokenClass.KEYWORD),

	/** Keyword operator */
	OPERATOR(ETokenClass.KEYWORD),

	/** Keyword out */
	OUT(ETokenClass.KEYWORD),

	/** Keyword override */
	OVERRIDE(ETokenClass.KEYWORD),

	/** Keyword package */
	PACKAGE(ETokenClass.KEYWORD),

	/** Keyword params */
	PARAMS(ETokenClass.KEYWORD),

	/** Keyword partial */
	PARTIAL(ETokenClass.KEYWORD),

	/** Keyword private */
	PRIVATE(ETokenClass.KEYWORD),

	/** Keyword protected */
	PROTECTED(ETokenClass.KEYWORD),

	/** Keyword public */
	PUBLIC(ETokenClass.KEYWORD),

	/** Keyword readonly */
	READONLY(ETokenClass.KEYWORD),

	/** Keyword record */
	RECORD(ETokenClass.KEYWORD),

	/** Keyword ref */
	REF(ETokenClass.KEYWORD),

	/** Keyword register */
	REGISTER(ETokenClass.KEYWORD),

	/** Keyword return */
	RETURN(ETokenClass.KEYWORD),

	/** Keyword sbyte */
	SBYTE(ETokenClass.KEYWORD),

	/** Keyword sealed */
	SEALED(ETokenClass.KEYWORD),

	/** Keyword set */
	SET(ETokenClass.KEYWORD),

	/** Keyword short */
	SHORT(ETokenClass.KEYWORD),

	/** Keyword signed */
	SIGNED(ETokenClass.KEYWORD),

	/** Keyword sizeof */
	SIZEOF(ETokenClass.KEYWORD),

	/** Keyword stackalloc */
	STACKALLOC(ETokenClass.KEYWORD),

	/** Keyword static */
	STATIC(ETokenClass.KEYWORD),

	/** Keyword strictfp */
	STRICTFP(ETokenClass.KEYWORD),

	/** Keyword string */
	STRING(ETokenClass.KEYWORD),

	/** Keyword struct */
	STRUCT(ETokenClass.KEYWORD),

	/** Keyword super */
	SUPER(ETokenClass.KEYWORD),

	/** Keyword switch */
	SWITCH(ETokenClass.KEYWORD),

	/** Keyword synchronized */
	SYNCHRONIZED(ETokenClass.KEYWORD),

	/** Keyword template */
	TEMPLATE(ETokenClass.KEYWORD),

	/** Keyword this */
	THIS(ETokenClass.KEYWORD),

	/** Keyword throw */
	THROW(ETokenClass.KEYWORD),

	/** Keyword throws */
	THROWS(ETokenClass.KEYWORD),

	/** Keyword transient */
	TRANSIENT(ETokenClass.KEYWORD),

	/** Keyword try */
	TRY(ETokenClass.KEYWORD),

	/** Keyword typedef */
	TYPEDEF(ETokenClass.KEYWORD),

	/** Keyword typeid */
	TYPEID(ETokenClass.KEYWORD),

	/** Keyword typename */
	TYPENAME(ETokenClass.KEYWORD),

	/** Keyword typeof */
	TYPEOF(ETokenClass.KEYWORD),

	/** Keyword uint */
	UINT(ETokenClass.KEYWORD),

	/** Keyword ulong */
	ULONG(ETokenClass.KEYWORD),

	/** Keyword unchecked */
	UNCHECKED(ETokenClass.KEYWORD),

	/** Keyword union */
	UNION(ETokenClass.KEYWORD),

	/** Keyword unsafe */
	UNSAFE(ETokenClass.KEYWORD),

	/** Keyword unsigned */
	UNSIGNED(ETokenClass.KEYWORD),

	/** Keyword ushort */
	USHORT(ETokenClass.KEYWORD),

	/** Keyword using */
	USING(ETokenClass.KEYWORD),

	/** Keyword var */
	VAR(ETokenClass.KEYWORD),

	/** Keyword virtual */
	VIRTUAL(ETokenClass.KEYWORD),

	/** Keyword void */
	VOID(ETokenClass.KEYWORD),

	/** Keyword volatile */
	VOLATILE(ETokenClass.KEYWORD),

	/** Keyword where */
	WHERE(ETokenClass.KEYWORD),

	/** Keyword while */
	WHILE(ETokenClass.KEYWORD),

	/** Keyword with */
	WITH(ETokenClass.KEYWORD),

	/** Keyword yield */
	YIELD(ETokenClass.KEYWORD),

	/** Keyword value */
	VALUE(ETokenClass.KEYWORD),

	/** Keyword nameof */
	NAMEOF(ETokenClass.KEYWORD),

	/** Keyword when */
	WHEN(ETokenClass.KEYWORD),

	/** Keyword global */
	GLOBAL(ETokenClass.KEYWORD),

	/** Keyword select */
	SELECT(ETokenClass.KEYWORD),

	/** Keyword from */
	FROM(ETokenClass.KEYWORD),

	/** Keyword orderby */
	ORDERBY(ETokenClass.KEYWORD),

	/** Keyword group */
	GROUP(ETokenClass.KEYWORD),

	/** Keyword by */
	BY(ETokenClass.KEYWORD),

	/** Keyword into */
	INTO(ETokenClass.KEYWORD),

	/** Keyword join */
	JOIN(ETokenClass.KEYWORD),

	/** Keyword on */
	ON(ETokenClass.KEYWORD),

	/** Keyword equals */
	EQUALS(ETokenClass.KEYWORD),

	/** Keyword init */
	INIT(ETokenClass.KEYWORD),

	/** Keyword noexcept */
	NOEXCEPT(ETokenClass.KEYWORD),

	/** Keyword decltype */
	DECLTYPE(ETokenClass.KEYWORD),

	/** Keyword static-cast */
	STATIC_CAST(ETokenClass.KEYWORD),

	/** Keyword dynamic-cast */
	DYNAMIC_CAST(ETokenClass.KEYWORD),

	/** Keyword const-cast */
	CONST_CAST(ETokenClass.KEYWORD),

	/** Keyword reinterpret-cast */
	REINTERPRET_CAST(ETokenClass.KEYWORD),

	/** Keyword static-assert */
	STATIC_ASSERT(ETokenClass.KEYWORD),

	/** Keyword alignas */
	ALIGNAS(ETokenClass.KEYWORD),

	/** Keyword alignof */
	ALIGNOF(ETokenClass.KEYWORD),

	/** Keyword thread-local */
	THREAD_LOCAL(ETokenClass.KEYWORD),

	/** Keyword wchar-t */
	WCHAR_T(ETokenClass.KEYWORD),

	/** Keyword char16-t */
	CHAR16_T(ETokenClass.KEYWORD),

	/** Keyword char32-t */
	CHAR32_T(ETokenClass.KEYWORD),

	/** Keyword asm */
	ASM(ETokenClass.KEYWORD),

	/** Keyword any */
	ANY(ETokenClass.KEYWORD),

	/** Keyword number */
	NUMBER(ETokenClass.KEYWORD),

	/** Keyword symbol */
	SYMBOL(ETokenClass.KEYWORD),

	/** Keyword type */
	TYPE(ETokenClass.KEYWORD),

	/** Keyword keyof */
	KEYOF(ETokenClass.KEYWORD),

	/** Keyword require */
	REQUIRE(ETokenClass.KEYWORD),

	/** Keyword permits */
	PERMITS(ETokenClass.KEYWORD),

	/** Keyword report */
	REPORT(ETokenClass.KEYWORD),

	/** Keyword program */
	PROGRAM(ETokenClass.KEYWORD),

	/** Keyword data */
	DATA(ETokenClass.KEYWORD),

	/** Keyword types */
	TYPES(ETokenClass.KEYWORD),

	/** Keyword class-data */
	CLASS_DATA(ETokenClass.KEYWORD),

	/** Keyword definition */
	DEFINITION(ETokenClass.KEYWORD),

	/** Keyword implementation */
	IMPLEMENTATION(ETokenClass.KEYWORD),

	/** Keyword method */
	METHOD(ETokenClass.KEYWORD),

	/** Keyword endmethod */
	ENDMETHOD(ETokenClass.KEYWORD),

	/** Keyword methods */
	METHODS(ETokenClass.KEYWORD),

	/** Keyword class-methods */
	CLASS_METHODS(ETokenClass.KEYWORD),

	/** Keyword endclass */
	ENDCLASS(ETokenClass.KEYWORD),

	/** Keyword form */
	FORM(ETokenClass.KEYWORD),

	/** Keyword endform */
	ENDFORM(ETokenClass.KEYWORD),

	/** Keyword perform */
	PERFORM(ETokenClass.KEYWORD),

	/** Keyword endfunction */
	ENDFUNCTION(ETokenClass.KEYWORD),

	/** Keyword endmodule */
	ENDMODULE(ETokenClass.KEYWORD),

	/** Keyword elseif */
	ELSEIF(ETokenClass.KEYWORD),

	/** Keyword endif */
	ENDIF(ETokenClass.KEYWORD),

	/** Keyword enddo */
	ENDDO(ETokenClass.KEYWORD),

	/** Keyword endwhile */
	ENDWHILE(ETokenClass.KEYWORD),

	/** Keyword loop */
	LOOP(ETokenClass.KEYWORD),

	/** Keyword endloop */
	ENDLOOP(ETokenClass.KEYWORD),

	/** Keyword endcase */
	ENDCASE(ETokenClass.KEYWORD),

	/** Keyword others */
	OTHERS(ETokenClass.KEYWORD),

	/** Keyword endselect */
	ENDSELECT(ETokenClass.KEYWORD),

	/** Keyword update */
	UPDATE(ETokenClass.KEYWORD),

	/** Keyword insert */
	INSERT(ETokenClass.KEYWORD),

	/** Keyword modify */
	MODIFY(ETokenClass.KEYWORD),

	/** Keyword read */
	READ(ETokenClass.KEYWORD),

	/** Keyword table */
	TABLE(ETokenClass.KEYWORD),

	/** Keyword call */
	CALL(ETokenClass.KEYWORD),

	/** Keyword transaction */
	TRANSACTION(ETokenClass.KEYWORD),

	/** Keyword submit */
	SUBMIT(ETokenClass.KEYWORD),

	/** Keyword create */
	CREATE(ETokenClass.KEYWORD),

	/** Keyword importing */
	IMPORTING(ETokenClass.KEYWORD),

	/** Keyword exporting */
	EXPORTING(ETokenClass.KEYWORD),

	/** Keyword changing */
	CHANGING(ETokenClass.KEYWORD),

	/** Keyword returning */
	RETURNING(ETokenClass.KEYWORD),

	/** Keyword raising */
	RAISING(ETokenClass.KEYWORD),

	/** Keyword exceptions */
	EXCEPTIONS(ETokenClass.KEYWORD),

	/** Keyword endtry */
	ENDTRY(ETokenClass.KEYWORD),

	/** Keyword clear */
	CLEAR(ETokenClass.KEYWORD),

	/** Keyword refresh */
	REFRESH(ETokenClass.KEYWORD),

	/** Keyword free */
	FREE(ETokenClass.KEYWORD),

	/** Keyword move */
	MOVE(ETokenClass.KEYWORD),

	/** Keyword to */
	TO(ETokenClass.KEYWORD),

	/** Keyword append */
	APPEND(ETokenClass.KEYWORD),

	/** Keyword sort */
	SORT(ETokenClass.KEYWORD),

	/** Keyword initial */
	INITIAL(ETokenClass.KEYWORD),

	/** Keyword bound */
	BOUND(ETokenClass.KEYWORD),

	/** Keyword assigned */
	ASSIGNED(ETokenClass.KEYWORD),

	/** Keyword ne */
	NE(ETokenClass.KEYWORD),

	/** Keyword le */
	LE(ETokenClass.KEYWORD),

	/** Keyword ge */
	GE(ETokenClass.KEYWORD),

	/** Keyword times */
	TIMES(ETokenClass.KEYWORD),

	/** Keyword exit */
	EXIT(ETokenClass.KEYWORD),

	/** Keyword check */
	CHECK(ETokenClass.KEYWORD),

	/** Keyword parameters */
	PARAMETERS(ETokenClass.KEYWORD),

	/** Keyword parameter */
	PARAMETER(ETokenClass.KEYWORD),

	/** Keyword select-options */
	SELECT_OPTIONS(ETokenClass.KEYWORD),

	/** Keyword constants */
	CONSTANTS(ETokenClass.KEYWORD),

	/** Keyword statics */
	STATICS(ETokenClass.KEYWORD),

	/** Keyword field-symbols */
	FIELD_SYMBOLS(ETokenClass.KEYWORD),

	/** Keyword assign */
	ASSIGN(ETokenClass.KEYWORD),

	/** Keyword unassign */
	UNASSIGN(ETokenClass.KEYWORD),

	/** Keyword include */
	INCLUDE(ETokenClass.KEYWORD),

	/** Keyword endinterface */
	ENDINTERFACE(ETokenClass.KEYWORD),

	/** Keyword section */
	SECTION(ETokenClass.KEYWORD),

	/** Keyword inheriting */
	INHERITING(ETokenClass.KEYWORD),

	/** Keyword open */
	OPEN(ETokenClass.KEYWORD),

	/** Keyword dataset */
	DATASET(ETokenClass.KEYWORD),

	/** Keyword close */
	CLOSE(ETokenClass.KEYWORD),

	/** Keyword filter */
	FILTER(ETokenClass.KEYWORD),

	/** Keyword generate */
	GENERATE(ETokenClass.KEYWORD),

	/** Keyword subroutine */
	SUBROUTINE(ETokenClass.KEYWORD),

	/** Keyword pool */
	POOL(ETokenClass.KEYWORD),

	/** Keyword exec */
	EXEC(ETokenClass.KEYWORD),

	/** Keyword sql */
	SQL(ETokenClass.KEYWORD),

	/** Keyword endexec */
	ENDEXEC(ETokenClass.KEYWORD),

	/** Keyword cursor */
	CURSOR(ETokenClass.KEYWORD),

	/** Keyword fetch */
	FETCH(ETokenClass.KEYWORD),

	/** Keyword next */
	NEXT(ETokenClass.KEYWORD),

	/** Keyword write */
	WRITE(ETokenClass.KEYWORD),

	/** Keyword message */
	MESSAGE(ETokenClass.KEYWORD),

	/** Keyword raise */
	RAISE(ETokenClass.KEYWORD),

	/** Keyword optional */
	OPTIONAL(ETokenClass.KEYWORD),

	/** Keyword start-of-selection */
	START_OF_SELECTION(ETokenClass.KEYWORD),

	/** Keyword end-of-selection */
	END_OF_SELECTION(ETokenClass.KEYWORD),

	/** Keyword initialization */
	INITIALIZATION(ETokenClass.KEYWORD),

	/** Keyword at */
	AT(ETokenClass.KEYWORD),

	/** Keyword events */
	EVENTS(ETokenClass.KEYWORD),

	/** Keyword handler */
	HANDLER(ETokenClass.KEYWORD),

	/** Keyword redefinition */
	REDEFINITION(ETokenClass.KEYWORD),

	/** Keyword testing */
	TESTING(ETokenClass.KEYWORD),

	/** Keyword local */
	LOCAL(ETokenClass.KEYWORD),

	/** Keyword friends */
	FRIENDS(ETokenClass.KEYWORD),

	/** Keyword aliases */
	ALIASES(ETokenClass.KEYWORD),

	/** Keyword interfaces */
	INTERFACES(ETokenClass.KEYWORD),

	/** Keyword deferred */
	DEFERRED(ETokenClass.KEYWORD),

	/** Keyword load */
	LOAD(ETokenClass.KEYWORD),

	/** Keyword tables */
	TABLES(ETokenClass.KEYWORD),

	/** Keyword condense */
	CONDENSE(ETokenClass.KEYWORD),

	/** Keyword concatenate */
	CONCATENATE(ETokenClass.KEYWORD),

	/** Keyword split */
	SPLIT(ETokenClass.KEYWORD),

	/** Keyword replace */
	REPLACE(ETokenClass.KEYWORD),

	/** Keyword shift */
	SHIFT(ETokenClass.KEYWORD),

	/** Keyword translate */
	TRANSLATE(ETokenClass.KEYWORD),

	/** Keyword find */
	FIND(ETokenClass.KEYWORD),

	/** Keyword search */
	SEARCH(ETokenClass.KEYWORD),

	/** Keyword collect */
	COLLECT(ETokenClass.KEYWORD),

	/** Keyword describe */
	DESCRIBE(ETokenClass.KEYWORD),

	/** Keyword lines */
	LINES(ETokenClass.KEYWORD),

	/** Keyword occurrences */
	OCCURRENCES(ETokenClass.KEYWORD),

	/** Keyword first */
	FIRST(ETokenClass.KEYWORD),

	/** Keyword last */
	LAST(ETokenClass.KEYWORD),

	/** Keyword up */
	UP(ETokenClass.KEYWORD),

	/** Keyword down */
	DOWN(ETokenClass.KEYWORD),

	/** Keyword reference */
	REFERENCE(ETokenClass.KEYWORD),

	/** Keyword then */
	THEN(ETokenClass.KEYWORD),

	/** Keyword begin */
	BEGIN(ETokenClass.KEYWORD),

	/** Keyword end */
	END(ETokenClass.KEYWORD),

	/** Keyword body */
	BODY(ETokenClass.KEYWORD),

	/** Keyword procedure */
	PROCEDURE(ETokenClass.KEYWORD),

	/** Keyword exception */
	EXCEPTION(ETokenClass.KEYWORD),

	/** Keyword elsif */
	ELSIF(ETokenClass.KEYWORD),

	/** Keyword trigger */
	TRIGGER(ETokenClass.KEYWORD),

	/** Keyword pragma */
	PRAGMA(ETokenClass.KEYWORD),

	/** Keyword subtype */
	SUBTYPE(ETokenClass.KEYWORD),

	/** Keyword rowtype */
	ROWTYPE(ETokenClass.KEYWORD),

	/** Keyword percent-type */
	PERCENT_TYPE(ETokenClass.KEYWORD),

	/** Keyword bulk */
	BULK(ETokenClass.KEYWORD),

	/** Keyword forall */
	FORALL(ETokenClass.KEYWORD),

	/** Keyword immediate */
	IMMEDIATE(ETokenClass.KEYWORD),

	/** Keyword execute */
	EXECUTE(ETokenClass.KEYWORD),

	/** Keyword commit */
	COMMIT(ETokenClass.KEYWORD),

	/** Keyword rollback */
	ROLLBACK(ETokenClass.KEYWORD),

	/** Keyword savepoint */
	SAVEPOINT(ETokenClass.KEYWORD),

	/** Keyword between */
	BETWEEN(ETokenClass.KEYWORD),

	/** Keyword like */
	LIKE(ETokenClass.KEYWORD),

	/** Keyword nocopy */
	NOCOPY(ETokenClass.KEYWORD),

	/** Keyword constant */
	CONSTANT(ETokenClass.KEYWORD),

	/** Keyword values */
	VALUES(ETokenClass.KEYWORD),

	/** Keyword inherits */
	INHERITS(ETokenClass.KEYWORD),

	/** Keyword structure */
	STRUCTURE(ETokenClass.KEYWORD),

	/** Keyword cleanup */
	CLEANUP(ETokenClass.KEYWORD),

	/** Keyword endat */
	ENDAT(ETokenClass.KEYWORD),

	/** Keyword endprovide */
	ENDPROVIDE(ETokenClass.KEYWORD),

	/** Keyword provide */
	PROVIDE(ETokenClass.KEYWORD),

	/** Keyword define */
	DEFINE(ETokenClass.KEYWORD),

	/** Keyword end-of-definition */
	END_OF_DEFINITION(ETokenClass.KEYWORD),

	/** Keyword endon */
	ENDON(ETokenClass.KEYWORD),

	/** Keyword endcatch */
	ENDCATCH(ETokenClass.KEYWORD),

	/** Keyword selection-screen */
	SELECTION_SCREEN(ETokenClass.KEYWORD),

	/** Keyword top-of-page */
	TOP_OF_PAGE(ETokenClass.KEYWORD),

	/** Keyword load-of-program */
	LOAD_OF_PROGRAM(ETokenClass.KEYWORD),

	/** Keyword end-of-page */
	END_OF_PAGE(ETokenClass.KEYWORD),

	/** Keyword endenhancement */
	ENDENHANCEMENT(ETokenClass.KEYWORD),

	/** Keyword enhancement */
	ENHANCEMENT(ETokenClass.KEYWORD),

	/** Keyword endwith */
	ENDWITH(ETokenClass.KEYWORD),

	/** Keyword clone */
	CLONE(ETokenClass.KEYWORD),

	/** Keyword echo */
	ECHO(ETokenClass.KEYWORD),

	/** Keyword fn */
	FN(ETokenClass.KEYWORD),

	/** Keyword insteadof */
	INSTEADOF(ETokenClass.KEYWORD),

	/** Keyword match */
	MATCH(ETokenClass.KEYWORD),

	/** Keyword print */
	PRINT(ETokenClass.KEYWORD),

	/** Keyword trait */
	TRAIT(ETokenClass.KEYWORD),

	/** Keyword use */
	USE(ETokenClass.KEYWORD),

	/** Keyword classdef */
	CLASSDEF(ETokenClass.KEYWORD),

	/** Keyword enumeration */
	ENUMERATION(ETokenClass.KEYWORD),

	/** Keyword otherwise */
	OTHERWISE(ETokenClass.KEYWORD),

	/** Keyword parfor */
	PARFOR(ETokenClass.KEYWORD),

	/** Keyword persistent */
	PERSISTENT(ETokenClass.KEYWORD),

	/** Keyword properties */
	PROPERTIES(ETokenClass.KEYWORD),

	/** Keyword spmd */
	SPMD(ETokenClass.KEYWORD),

	/** Keyword repeat */
	REPEAT(ETokenClass.KEYWORD),

	/** Keyword until */
	UNTIL(ETokenClass.KEYWORD),

	/** Keyword construct */
	CONSTRUCT(ETokenClass.KEYWORD),

	/** Keyword property */
	PROPERTY(ETokenClass.KEYWORD),

	/** Keyword uses */
	USES(ETokenClass.KEYWORD),

	/** Operator = */
	EQ(ETokenClass.OPERATOR),

	/** Operator == */
	EQEQ(ETokenClass.OPERATOR),

	/** Operator === */
	EQEQEQ(ETokenClass.OPERATOR),

	/** Operator != */
	NOTEQ(ETokenClass.OPERATOR),

	/** Operator !== */
	NOTEQEQ(ETokenClass.OPERATOR),

	/** Operator <> */
	NEQ(ETokenClass.OPERATOR),

	/** Operator < */
	LT(ETokenClass.OPERATOR),

	/** Operator > */
	GT(ETokenClass.OPERATOR),

	/** Operator <= */
	LTEQ(ETokenClass.OPERATOR),

	/** Operator >= */
	GTEQ(ETokenClass.OPERATOR),

	/** Operator + */
	PLUS(ETokenClass.OPERATOR),

	/** Operator - */
	MINUS(ETokenClass.OPERATOR),

	/** Operator * */
	MULT(ETokenClass.OPERATOR),

	/** Operator / */
	DIV(ETokenClass.OPERATOR),

	/** Operator % */
	MOD(ETokenClass.OPERATOR),

	/** Operator ++ */
	PLUSPLUS(ETokenClass.OPERATOR),

	/** Operator -- */
	MINUSMINUS(ETokenClass.OPERATOR),

	/** Operator += */
	PLUSEQ(ETokenClass.OPERATOR),

	/** Operator -= */
	MINUSEQ(ETokenClass.OPERATOR),

	/** Operator *= */
	MULTEQ(ETokenClass.OPERATOR),

	/** Operator /= */
	DIVEQ(ETokenClass.OPERATOR),

	/** Operator %= */
	MODEQ(ETokenClass.OPERATOR),

	/** Operator & */
	AND(ETokenClass.OPERATOR),

	/** Operator && */
	ANDAND(ETokenClass.OPERATOR),

	/** Operator | */
	OR(ETokenClass.OPERATOR),

	/** Operator || */
	OROR(ETokenClass.OPERATOR),

	/** Operator ^ */
	XOR(ETokenClass.OPERATOR),

	/** Operator ! */
	NOT(ETokenClass.OPERATOR),

	/** Operator ~ */
	COMP(ETokenClass.OPERATOR),

	/** Operator << */
	LSHIFT(ETokenClass.OPERATOR),

	/** Operator >> */
	RSHIFT(ETokenClass.OPERATOR),

	/** Operator >>> */
	URSHIFT(ETokenClass.OPERATOR),

	/** Operator &= */
	ANDEQ(ETokenClass.OPERATOR),

	/** Operator |= */
	OREQ(ETokenClass.OPERATOR),

	/** Operator ^= */
	XOREQ(ETokenClass.OPERATOR),

	/** Operator <<= */
	LSHIFTEQ(ETokenClass.OPERATOR),

	/** Operator >>= */
	RSHIFTEQ(ETokenClass.OPERATOR),

	/** Operator >>>= */
	URSHIFTEQ(ETokenClass.OPERATOR),

	/** Operator -> */
	ARROW(ETokenClass.OPERATOR),

	/** Operator ->* */
	ARROWSTAR(ETokenClass.OPERATOR),

	/** Operator .* */
	DOTSTAR(ETokenClass.OPERATOR),

	/** Operator => */
	EQGT(ETokenClass.OPERATOR),

	/** Operator ?? */
	QUESTIONQUESTION(ETokenClass.OPERATOR),

	/** Operator ?. */
	QUESTIONDOT(ETokenClass.OPERATOR),

	/** Operator ??= */
	QUESTIONQUESTIONEQ(ETokenClass.OPERATOR),

	/** Operator ** */
	MULTMULT(ETokenClass.OPERATOR),

	/** Operator <=> */
	SPACESHIP(ETokenClass.OPERATOR),

	/** Operator := */
	ASSIGNMENT(ETokenClass.OPERATOR),

	/** Operator || */
	CONCATENATION(ETokenClass.OPERATOR),

	/** Operator \ */
	BACKSLASH(ETokenClass.OPERATOR),

	/** Operator # */
	HASH(ETokenClass.OPERATOR),

	/** Operator $ */
	DOLLAR(ETokenClass.OPERATOR),

	/** Operator @ */
	AT_OPERATOR(ETokenClass.OPERATOR),

	/** Operator :: */
	SCOPE(ETokenClass.OPERATOR),

	/** Operator ? */
	QUESTION(ETokenClass.OPERATOR),

	/** Operator := */
	COLONEQ(ETokenClass.OPERATOR),

	/** Operator .. */
	DOUBLE_DOT(ETokenClass.OPERATOR),

	/** Operator &&= */
	AMPERSAND_AMPERSAND_EQ(ETokenClass.OPERATOR),

	/** Operator ' (Matlab's transpose) */
	TRANSPOSE(ETokenClass.OPERATOR),

	/** Delimiter ( */
	LPAREN(ETokenClass.DELIMITER),

	/** Delimiter ) */
	RPAREN(ETokenClass.DELIMITER),

	/** Delimiter { */
	LBRACE(ETokenClass.DELIMITER),

	/** Delimiter } */
	RBRACE(ETokenClass.DELIMITER),

	/** Delimiter [ */
	LBRACK(ETokenClass.DELIMITER),

	/** Delimiter ] */
	RBRACK(ETokenClass.DELIMITER),

	/** Delimiter ; */
	SEMICOLON(ETokenClass.DELIMITER),

	/** Delimiter , */
	COMMA(ETokenClass.DELIMITER),

	/** Delimiter . */
	DOT(ETokenClass.DELIMITER),

	/** Delimiter : */
	COLON(ETokenClass.DELIMITER),

	/** Delimiter ... */
	ELLIPSIS(ETokenClass.DELIMITER),

	/** Identifier */
	IDENTIFIER(ETokenClass.IDENTIFIER),

	/** Comment: end of line comment */
	END_OF_LINE_COMMENT(ETokenClass.COMMENT),

	/** Comment: traditional comment */
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),

	/** Comment: documentation comment */
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT),

	/** Comment: hash comment */
	HASH_COMMENT(ETokenClass.COMMENT),

	/** Special token: preprocessor directive */
	PREPROCESSOR_DIRECTIVE(ETokenClass.SPECIAL),

	/** Special token: preprocessor include */
	PREPROCESSOR_INCLUDE(ETokenClass.SPECIAL),

	/** Special token: eof */
	EOF(ETokenClass.SPECIAL),

	/** Special token: illegal character */
	ILLEGAL_CHARACTER(ETokenClass.SPECIAL),

	/** Special token: unterminated string literal */
	UNTERMINATED_STRING_LITERAL(ETokenClass.SPECIAL),

	/** Special token: unterminated comment */
	UNTERMINATED_COMMENT(ETokenClass.SPECIAL),

	/** Special token: annotation interface */
	ANNOTATION_INTERFACE(ETokenClass.SPECIAL),

	/** Whitespace: whitespace */
	WHITESPACE(ETokenClass.WHITESPACE),

	/** Whitespace: eol */
	EOL(ETokenClass.WHITESPACE),

	/** Synthetic token inserted by tools (e.g. as list end marker) */
	SENTINEL(ETokenClass.SYNTHETIC),

	/** Synthetic token standing for any primitive type in normalized token streams */
	PRIMITIVE_TYPE(ETokenClass.SYNTHETIC);

	/** The class of this token type. */
	private final ETokenClass tokenClass;

	/**
	 * Every constant gets exactly one class. No type in this enum belongs to ETokenClass.ERROR,
	 * and erroneous input such as ILLEGAL_CHARACTER is classed SPECIAL.
	 */
	ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		// Several types share the same text, such as OROR and CONCATENATION for "||" or ASSIGNMENT
		// and COLONEQ for ":=". Only the type tells them apart.
		return tokenClass;
	}

	/** Returns whether this type is a keyword. */
	public boolean isKeyword() {
		// ConditionEvaluator uses this to let keywords count as 0 in preprocessor conditions.
		return tokenClass == ETokenClass.KEYWORD;
	}

	/** Returns whether this type is an identifier. */
	public boolean isIdentifier() {
		// Only IDENTIFIER has this class.
		return tokenClass == ETokenClass.IDENTIFIER;
	}

	/** The classes of token types. */
	public enum ETokenClass {

		/** Literals (numbers, strings, ...) */
		LITERAL,

		/** Keywords */
		KEYWORD,

		/** Identifiers */
		IDENTIFIER,

		/** Operators */
		OPERATOR,

		/** Delimiters such as parentheses and separators */
		DELIMITER,

		/** Comments */
		COMMENT,

		/** Special tokens such as preprocessor directives and errors */
		SPECIAL,

		/** Whitespace and line ends */
		WHITESPACE,

		/** Synthetic tokens that do not stem from the source text */
		SYNTHETIC,

		/** Tokens that mark errors in the source */
		ERROR
	}
}
