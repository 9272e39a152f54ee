// Stand-in for the host's CompareTypeDto: only what the project calls, written from its callers.
// One compare type a filter column offers, known by its id ("17", "105"...).
package kd.bos.entity.filter;

public class CompareTypeDto {

    private final String id;

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
