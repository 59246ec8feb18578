/*
 * A Declaration that carries annotations and exposes a name.
 */
package declarations.model;

public interface NamedDeclaration extends Declaration, Annotated {
    String getName();
}
