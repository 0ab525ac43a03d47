well done! 
 you won the bonus game: [bonus] is yours.