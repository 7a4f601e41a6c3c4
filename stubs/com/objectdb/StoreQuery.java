/*
 * Filters the candidates in memory by reflection, parsing the token list again for each candidate
 * instead of compiling the query against the store. JDOQL's arithmetic operators have no
 * counterpart here: a '+', '*' or '/' in a filter throws JDOUserException while it is tokenized,
 * and a '-' works only as a sign.
 */
package com.objectdb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;
import javax.jdo.Query;

/**
 * Stand-in for ObjectDB's Query (ObjectDB is not served): the candidates of a class (subclasses
 * included unless an Extent says otherwise) that a filter accepts, as a Collection in creation
 * order. The filter is evaluated by reflection on each candidate:
 * <pre>
 * filter   := [ or ]                      (empty or null: every candidate)
 * or       := and { "||" and }
 * and      := relation { "&amp;&amp;" relation }
 * relation := unary [ ("==" | "!=" | "&lt;" | "&gt;" | "&lt;=" | "&gt;=") unary ]
 * unary    := "!" unary | "-" unary | primary { "." name [ arguments ] }
 * primary  := "(" or ")" | string | number | "true" | "false" | "null" | "this"
 *           | name arguments              (a public method of the candidate)
 *           | name                        (a declared parameter, else a field of the candidate)
 * arguments:= "(" [ or { "," or } ] ")"
 * </pre>
 * Strings take double or single quotes and the escapes \\ \" \' \n \r \t; numbers are compared by
 * value, other values with equals, or compareTo for the order operators. A name after a dot is a
 * field (private ones and superclasses' included) or, with arguments, a public method. A relation
 * whose evaluation fails (a null in a chain, a missing member, an exception) is false, as in
 * JDOQL; a candidate on which the filter does not give true is left out.
 */
final class StoreQuery implements Query
{
    private final StoreManager pm;

    private final Class<?> candidateClass;

    private final boolean subclasses;

    private final String filter;

    private final List<String> parameters = new ArrayList<String>();

    StoreQuery(StoreManager pm, Class<?> candidateClass, boolean subclasses, String filter)
    {
        this.pm = pm;
        this.candidateClass = candidateClass;
        this.subclasses = subclasses;
        this.filter = filter;
    }

    public void declareParameters(String declarations)
    {
        parameters.clear();
        for (String declaration : declarations.split(","))
        {
            String[] words = declaration.trim().split("\\s+");
            if (words[0].length() > 0)
            {
                // Only the last word, the parameter name, is kept, and the declared type is
                // dropped. A value of any type is bound without a check, whereas JDO checks the
                // values passed to execute against the declared types.
                parameters.add(words[words.length - 1]);
            }
        }
    }

    public Object execute()
    {
        return execute(new Object[0]);
    }

    public Object execute(Object p1)
    {
        return execute(new Object[] {p1});
    }

    private Collection execute(Object[] values)
    {
        if (values.length > parameters.size())
        {
            throw new JDOUserException("more values than declared parameters: " + parameters);
        }
        Map<String, Object> bound = new HashMap<String, Object>();
        for (int i = 0; i < values.length; i++)
        {
            bound.put(parameters.get(i), values[i]);
        }
        Filter f = new Filter(filter == null ? "" : filter, bound);
        List<Object> result = new ArrayList<Object>();
        for (Object candidate : pm.candidates(candidateClass, subclasses))
        {
            if (f.accepts(candidate))
            {
                result.add(candidate);
            }
        }
        return result;
    }

    /** A string or number literal among the tokens; names and operators are plain Strings. */
    private static final class Literal
    {
        final Object value;

        Literal(Object value)
        {
            this.value = value;
        }
    }

    /**
     * Parses and evaluates in one pass over the tokens; with on false it only parses, which checks
     * the syntax and skips the side of an && or || that is not needed.
     */
    private static final class Filter
    {
        private final String text;

        private final List<Object> tokens = new ArrayList<Object>();

        private final Map<String, Object> parameters;

        private int pos;

        private Object self;

        Filter(String text, Map<String, Object> parameters)
        {
            this.text = text;
            this.parameters = parameters;
            tokenize();
            if (!tokens.isEmpty())
            {
                or(false);
                if (pos < tokens.size())
                {
                    throw syntax();
                }
            }
        }

        boolean accepts(Object candidate)
        {
            if (tokens.isEmpty())
            {
                return true;
            }
            self = candidate;
            pos = 0;
            try
            {
                return Boolean.TRUE.equals(or(true));
            }
            catch (Exception e)
            {
                return false;
            }
        }

        private void tokenize()
        {
            int i = 0;
            while (i < text.length())
            {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c))
                {
                    i++;
                }
                else if (Character.isJavaIdentifierStart(c))
                {
                    while (i < text.length() && Character.isJavaIdentifierPart(text.charAt(i)))
                    {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                }
                else if (Character.isDigit(c))
                {
                    while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.'))
                    {
                        i++;
                    }
                    String n = text.substring(start, i);
                    if (i < text.length() && "lLdDfF".indexOf(text.charAt(i)) >= 0)
                    {
                        i++;
                    }
                    if (n.indexOf('.') >= 0)
                    {
                        tokens.add(new Literal(Double.valueOf(n)));
                    }
                    else
                    {
                        long v = Long.parseLong(n);
                        tokens.add(new Literal(v == (int)v ? (Object)Integer.valueOf((int)v) : (Object)Long.valueOf(v)));
                    }
                }
                else if (c == '"' || c == '\'')
                {
                    StringBuilder s = new StringBuilder();
                    for (i++; i < text.length() && text.charAt(i) != c; i++)
                    {
                        char d = text.charAt(i);
                        if (d == '\\' && i + 1 < text.length())
                        {
                            d = text.charAt(++i);
                            d = d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d;
                        }
                        s.append(d);
                    }
                    if (i++ >= text.length())
                    {
                        throw new JDOUserException("unterminated string in filter: " + text);
                    }
                    tokens.add(new Literal(s.toString()));
                }
                else
                {
                    String two = text.startsWith("||", i) || text.startsWith("&&", i) || text.startsWith("==", i)
                            || text.startsWith("!=", i) || text.startsWith("<=", i) || text.startsWith(">=", i)
                            ? text.substring(i, i + 2) : null;
                    if (two == null && "!<>().,-".indexOf(c) < 0)
                    {
                        throw new JDOUserException("unexpected '" + c + "' in filter: " + text);
                    }
                    tokens.add(two != null ? two : String.valueOf(c));
                    i += two != null ? 2 : 1;
                }
            }
        }

        private JDOUserException syntax()
        {
            return new JDOUserException("filter does not parse at token " + pos + ": " + text);
        }

        private boolean accept(String token)
        {
            if (pos < tokens.size() && token.equals(tokens.get(pos)))
            {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String token)
        {
            if (!accept(token))
            {
                throw syntax();
            }
        }

        private Object or(boolean on)
        {
            Object left = and(on);
            while (accept("||"))
            {
                boolean l = on && truth(left);
                Object right = and(on && !l);
                left = on ? Boolean.valueOf(l || truth(right)) : null;
            }
            return left;
        }

        private Object and(boolean on)
        {
            Object left = relation(on);
            while (accept("&&"))
            {
                boolean l = on && truth(left);
                Object right = relation(on && l);
                left = on ? Boolean.valueOf(l && truth(right)) : null;
            }
            return left;
        }

        /** As in JDOQL, a comparison that fails (a null in a chain, say) is false. */
        private Object relation(boolean on)
        {
            int start = pos;
            try
            {
                return comparison(on);
            }
            catch (RuntimeException e)
            {
                if (e instanceof JDOUserException)
                {
                    throw e;
                }
                // A name that the candidate's class lacks makes this relation false for that
                // candidate. JDOQL instead rejects an unknown field with a JDOUserException when
                // the query is compiled.
                pos = start;
                comparison(false);
                return Boolean.FALSE;
            }
        }

        private Object comparison(boolean on)
        {
            Object left = unary(on);
            Object op = pos < tokens.size() ? tokens.get(pos) : null;
            if ("==".equals(op) || "!=".equals(op) || "<".equals(op) || ">".equals(op) || "<=".equals(op)
                    || ">=".equals(op))
            {
                pos++;
                Object right = unary(on);
                return on ? compare((String)op, left, right) : null;
            }
            return left;
        }

        private Object unary(boolean on)
        {
            if (accept("!"))
            {
                Object v = unary(on);
                return on ? Boolean.valueOf(!truth(v)) : null;
            }
            if (accept("-"))
            {
                Object v = unary(on);
                if (!on)
                {
                    return null;
                }
                Number n = (Number)v;
                return n instanceof Double || n instanceof Float ? (Object)(-n.doubleValue())
                        : n instanceof Long ? (Object)(-n.longValue()) : (Object)(-n.intValue());
            }
            Object v = primary(on);
            while (accept("."))
            {
                v = member(on, v);
            }
            return v;
        }

        private Object primary(boolean on)
        {
            if (pos >= tokens.size())
            {
                throw syntax();
            }
            Object t = tokens.get(pos);
            if (t instanceof Literal)
            {
                pos++;
                return ((Literal)t).value;
            }
            if (accept("("))
            {
                Object v = or(on);
                expect(")");
                return v;
            }
            String name = (String)t;
            if (accept("true") || accept("false"))
            {
                return Boolean.valueOf(name);
            }
            if (accept("null"))
            {
                return null;
            }
            if (accept("this"))
            {
                return self;
            }
            if (pos + 1 < tokens.size() && "(".equals(tokens.get(pos + 1)) || !parameters.containsKey(name))
            {
                return member(on, self);
            }
            pos++;
            return parameters.get(name);
        }

        /** A field of target, or with arguments a method call on it. */
        private Object member(boolean on, Object target)
        {
            Object name = pos < tokens.size() ? tokens.get(pos++) : null;
            if (!(name instanceof String) || !Character.isJavaIdentifierStart(((String)name).charAt(0)))
            {
                throw syntax();
            }
            if (!accept("("))
            {
                return on ? field(target, (String)name) : null;
            }
            List<Object> args = new ArrayList<Object>();
            if (!accept(")"))
            {
                do
                {
                    args.add(or(on));
                }
                while (accept(","));
                expect(")");
            }
            return on ? invoke(target, (String)name, args) : null;
        }

        private static boolean truth(Object v)
        {
            if (!(v instanceof Boolean))
            {
                throw new IllegalArgumentException("not a boolean: " + v);
            }
            return (Boolean)v;
        }

        private static Object compare(String op, Object a, Object b)
        {
            if (op.equals("==") || op.equals("!="))
            {
                boolean equal = a == null || b == null ? a == b
                        : a instanceof Number && b instanceof Number ? compareNumbers(a, b) == 0 : a.equals(b);
                return Boolean.valueOf(equal == op.equals("=="));
            }
            int c = a instanceof Number && b instanceof Number ? compareNumbers(a, b) : ((Comparable)a).compareTo(b);
            return Boolean.valueOf(op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0);
        }

        private static int compareNumbers(Object a, Object b)
        {
            Number x = (Number)a;
            Number y = (Number)b;
            return x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float
                    ? Double.compare(x.doubleValue(), y.doubleValue()) : Long.compare(x.longValue(), y.longValue());
        }

        private static Object field(Object target, String name)
        {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            {
                try
                {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                }
                catch (NoSuchFieldException e)
                {
                    // look in the superclass
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalArgumentException("no field " + name + " in " + target.getClass());
        }

        /** Calls the first public method of that name whose parameters take the arguments. */
        private static Object invoke(Object target, String name, List<Object> args)
        {
            for (Method m : target.getClass().getMethods())
            {
                Object[] a = m.getName().equals(name) && m.getParameterCount() == args.size()
                        ? convert(m.getParameterTypes(), args) : null;
                if (a != null)
                {
                    try
                    {
                        m.trySetAccessible();
                        return m.invoke(target, a);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
            }
            throw new IllegalArgumentException("no method " + name + " in " + target.getClass());
        }

        /** The arguments converted to the parameter types, or null if they do not fit. */
        private static Object[] convert(Class<?>[] types, List<Object> args)
        {
            Object[] a = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                Object v = args.get(i);
                Class<?> t = types[i];
                if (v instanceof Number && (t == int.class || t == Integer.class))
                {
                    v = ((Number)v).intValue();
                }
                else if (v instanceof Number && (t == long.class || t == Long.class))
                {
                    v = ((Number)v).longValue();
                }
                else if (v instanceof Number && (t == double.class || t == Double.class))
                {
                    v = ((Number)v).doubleValue();
                }
                else if (t.isPrimitive() ? !(v instanceof Boolean && t == boolean.class
                        || v instanceof Character && t == char.class) : v != null && !t.isInstance(v))
                {
                    return null;
                }
                a[i] = v;
            }
            return a;
        }
    }
}
