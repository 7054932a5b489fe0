// Placeholder until its issue is done.
final class Category {
    int id;
}
