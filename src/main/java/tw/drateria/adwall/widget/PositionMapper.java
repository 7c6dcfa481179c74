package tw.drateria.adwall.widget;

/**
 * Single-method interface that maps one integer position to another.
 */
public interface PositionMapper {
    public int mapPosition(int position);
}
